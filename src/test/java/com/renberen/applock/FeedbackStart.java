package com.renberen.applock;

import android.content.Intent;

import com.renberen.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the feedback module's screen with an explicit intent, as the app that bundles it does,
 * prints the texts on its screen and saves a screenshot to target/feedback-start.png.
 * Run: mvn -q test -Dtest=FeedbackStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FeedbackStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class);
        AppStart.show(Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get(),
                "target/feedback-start.png");
    }
}
