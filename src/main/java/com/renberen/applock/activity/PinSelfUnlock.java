/*
 * Shows a four-digit PIN lock that verifies the user from inside the app, with fingerprint as an
 * alternative when it is enabled and ready. DialpadView reports digits and backspace to this
 * activity. The activity keeps the digits in pinBuffer and mirrors their count as dots in
 * PasscodeView. The fourth digit triggers a check. Success or a fingerprint success leads through
 * finishVerification to MainActivity. A failure shows a message and schedules resetRunnable to
 * clear the entry after 500 ms, and the fifth failure offers the forgot-password screen.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;
import com.renberen.applock.widget.DialpadView;
import com.renberen.applock.widget.PasscodeView;

import util.AppPreferences;
import util.AppUtils;

public class PinSelfUnlock extends FingerprintActivity implements DialpadView.DialpadListener {

    public DialpadView dialpadView;
    public PasscodeView passcodeView;
    public ImageView fingerprintIcon;
    public TextView tipText;

    /**
     * Counts wrong PINs; only the exact value 5 opens the forgot-password dialog, and dismissing
     * it sets this back to 0.
     */
    public int wrongAttempts;
    /**
     * Never longer than 4, because onDigit appends only below that length; resetRunnable replaces
     * it with an empty builder.
     */
    public StringBuilder pinBuffer = new StringBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin);

        ImageView backgroundView = findViewById(R.id.iv_lock_bg);
        fingerprintIcon = findViewById(R.id.iv_fingerprint);
        ImageButton moreButton = findViewById(R.id.btn_more);

        tipText = findViewById(R.id.tv_lock_tip);
        passcodeView = findViewById(R.id.passcode_view);
        dialpadView = findViewById(R.id.dialpad_view);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        moreButton.setOnClickListener(this::showMorePopup);

        Glide.with(this)
                .load(AppUtils.getLockBackground(this))
                .placeholder(R.drawable.lock_bg_1)
                .into(backgroundView);

        dialpadView.setOnButtonClickListener(this);
        tipText.setText(R.string.lockscreen_access_pin_start);

        boolean canUseFingerprint = AppPreferences.getInstance(this).getBoolean("lock_fingerprint", true);
        // The icon shows only when the "lock_fingerprint" preference (default true) is on and
        // isFingerprintReady passes.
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
            if (menuItem.getItemId() == R.id.action_forgot_password) {
                startActivity(new Intent(this, ForgotPassword.class));
                return true;
            }
            return false;
        });
        popup.show();
    }

    @Override
    public void onDigit(int digit) {
        // A full buffer ignores further digits. During the 500 ms after a wrong PIN, presses do
        // nothing until resetRunnable empties the buffer.
        if (pinBuffer.length() < 4) {
            pinBuffer.append(digit);
            passcodeView.setSelectedCount(pinBuffer.length());
            // The check runs once, on the fourth digit. For example, 1, 2, 3, 4 gives lengths 1
            // through 4, and only the last press calls AppUtils.checkPin with "1234".
            if (pinBuffer.length() == 4) {
                boolean isCorrect = AppUtils.checkPin(this, pinBuffer.toString());
                if (isCorrect) {
                    finishVerification();
                } else {
                    tipText.setText(R.string.lock_need_to_unlock_wrong);
                    // Posted on the activity's handler because the reset touches the buffer, the
                    // dots, backspace and the prompt together.
                    handler.postDelayed(resetRunnable, 500);
                    wrongAttempts++;
                    // The dialog appears at the fifth failure only. Either button dismisses it,
                    // which resets the count through resetWrongAttempts.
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
        }
        // Backspace is visible only while the buffer holds digits, including a full buffer waiting
        // for its reset.
        dialpadView.setBackspaceVisible(pinBuffer.length() > 0);
    }

    @Override
    public void onBackspace() {
        // On an empty buffer this only refreshes backspace visibility.
        if (pinBuffer.length() > 0) {
            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
            passcodeView.setSelectedCount(pinBuffer.length());
        }
        dialpadView.setBackspaceVisible(pinBuffer.length() > 0);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onFingerprintError() {
        tipText.setText(R.string.fingerprint_cannot_be_used);
        // Cancelling the pending text reset first makes the 500 ms timer restart on each error.
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
        // The icon stays hidden from now on, because only onCreate sets it visible.
        fingerprintIcon.setVisibility(View.GONE);
    }

    @Override
    public void onFingerprintSuccess() {
        finishVerification();
    }

    @Override
    public void onFingerprintFailed() {
        // The re-posted runnable restores the PIN hint 500 ms after a failed fingerprint.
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

    public final Handler handler = new Handler();
    /**
     * A fresh StringBuilder empties the entry. The dots, backspace and hint go back to their
     * starting state, so the next four digits form a new attempt.
     */
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            pinBuffer = new StringBuilder();
            passcodeView.setSelectedCount(0);
            dialpadView.setBackspaceVisible(false);
            tipText.setText(R.string.lockscreen_access_pin_start);
        }
    };

    public final Runnable resetTextRunnable = new Runnable() {
        @Override
        public void run() {
            tipText.setText(R.string.lockscreen_access_pin_start);
        }
    };
}
