/*
 * Shows a pattern lock screen that verifies the user from inside the app, with fingerprint as an
 * alternative when it is enabled and ready. onCreate wires the views and registers this activity
 * as the pattern listener. Each finished pattern goes to onPatternComplete. A correct pattern and
 * a fingerprint success both end in finishVerification. Wrong patterns are counted in
 * wrongAttempts, and the fifth one offers the forgot-password screen. The two Runnables bring back
 * the start hint 500 ms after a failure.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;
import com.renberen.patternlockview.PatternLockListener;
import com.renberen.patternlockview.PatternLockView;

import java.util.List;

import util.AppPreferences;
import util.AppUtils;

public class PatternSelfUnlock extends FingerprintActivity implements PatternLockListener {

    public PatternLockView patternView;
    public ImageView fingerprintIcon;
    public TextView tipText;
    /**
     * Counts wrong patterns since creation or since the last forgot-password dialog was dismissed;
     * only the exact value 5 opens that dialog.
     */
    public int wrongAttempts;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);

        ImageView backgroundView = findViewById(R.id.iv_lock_bg);
        fingerprintIcon = findViewById(R.id.iv_fingerprint);
        ImageButton moreButton = findViewById(R.id.btn_more);

        tipText = findViewById(R.id.tv_lock_tip);
        patternView = findViewById(R.id.lock_pattern_view);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        moreButton.setOnClickListener(this::showMorePopup);

        Glide.with(this)
                .load(AppUtils.getLockBackground(this))
                .placeholder(R.drawable.lock_bg_1)
                .into(backgroundView);

        tipText.setText(R.string.lockscreen_access_pattern_start);
        patternView.addListener(this);

        // The icon shows only when the "lock_fingerprint" preference (default true) is on and the
        // inherited isFingerprintReady check passes; otherwise it is set to GONE.
        boolean canUseFingerprint = AppPreferences.getInstance(this).getBoolean("lock_fingerprint", true);
        fingerprintIcon.setVisibility(canUseFingerprint && isFingerprintReady() ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(View.VISIBLE);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void showMorePopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.unlock_popup);
        popup.setOnMenuItemClickListener(menuItem -> {
            // Only the forgot-password item is consumed; returning false leaves any other item
            // unhandled by this listener.
            if (menuItem.getItemId() == R.id.action_forgot_password) {
                startActivity(new Intent(this, ForgotPassword.class));
                return true;
            }
            return false;
        });
        popup.show();
    }

    @Override
    public void onPatternStart(List<Point> pattern) {
    }

    @Override
    public void onPatternProgress() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternComplete(List<Point> pattern) {
        // The comparison itself is left to AppUtils.checkPattern, which gets the points exactly as
        // the view reported them.
        boolean isCorrect = AppUtils.checkPattern(this, pattern);
        if (isCorrect) {
            finishVerification();
        } else {
            tipText.setText(R.string.lock_need_to_unlock_wrong);
            // The delay keeps the wrong pattern and message on screen for 500 ms. The runnable
            // skips the clear if the user has already started drawing again.
            patternView.postDelayed(resetPatternRunnable, 500);
            wrongAttempts++;
            // Equality, not >=, makes the dialog appear once, at the fifth failure. Either button
            // dismisses it, and resetWrongAttempts then sets the count to 0, so five more failures
            // show it again.
            if (wrongAttempts == 5) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_forgot_password)
                        .setPositiveButton(R.string.yes, this::openForgotPassword)
                        .setNegativeButton(R.string.no, null)
                        .setOnDismissListener(this::resetWrongAttempts)
                        .show();
            }
        }
    }

    @Override
    public void onFingerprintError() {
        tipText.setText(R.string.fingerprint_cannot_be_used);
        // Removing a pending resetTextRunnable first makes repeated errors restart the 500 ms
        // timer instead of stacking several resets.
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
        // After an error the icon stays hidden for the rest of this screen's life, because only
        // onCreate ever sets it visible.
        fingerprintIcon.setVisibility(View.GONE);
    }

    @Override
    public void onFingerprintSuccess() {
        finishVerification();
    }

    @Override
    public void onFingerprintFailed() {
        // A failed fingerprint sets no text of its own, but the re-posted runnable still restores
        // the pattern hint 500 ms later.
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
    }

    // Verified from within the app itself: go back to the main screen
    public final void finishVerification() {
        // releaseFingerprint is called before MainActivity starts and this screen finishes.
        releaseFingerprint();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void resetWrongAttempts(DialogInterface dialog) {
        wrongAttempts = 0;
    }

    private void openForgotPassword(DialogInterface dialog, int which) {
        startActivity(new Intent(this, ForgotPassword.class));
    }

    public final Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            // The isInProgress check keeps a pattern the user began during the delay from being
            // wiped. In that case the wrong-pattern text stays until the next result.
            if (!patternView.isInProgress()) {
                patternView.clearPattern();
                tipText.setText(R.string.lockscreen_access_pattern_start);
            }
        }
    };

    public final Runnable resetTextRunnable = new Runnable() {
        @Override
        public void run() {
            tipText.setText(R.string.lockscreen_access_pattern_start);
        }
    };
}
