/*
 * Builds the Splash activity on a fresh state and checks that the first setup step is shown and
 * enabled, the next two step cards are shown, and the start button is hidden.
 */
package com.renberen.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renberen.applock.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void startShowsThreeSetupSteps() throws Exception {
        // Runs before the activity is built, so Splash gets fresh database and preferences
        // instances.
        TestSupport.reset();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(splash.step1Button.isShown() && splash.step1Button.isEnabled());
        assertTrue(splash.step2Card.isShown());
        assertTrue(splash.step3Card.isShown());
        // This requires GONE, so INVISIBLE would fail this test.
        assertEquals(View.GONE, splash.startButton.getVisibility());
    }
}
