/*
 * Shows a four-digit PIN lock over another app, whose package name arrives in the
 * "lock_package_name" extra, with fingerprint as an alternative when it is enabled and ready.
 * onCreate looks up the app's label and icon, and the label (or the app_name string when empty)
 * serves as the prompt that resets restore. Digits from DialpadView build up in pinBuffer, and the
 * fourth digit triggers AppUtils.checkPin. Success or a fingerprint success goes through
 * unlockAndFinish, which saves the package and finishes. A failure clears the entry after 500 ms,
 * and the fifth failure offers the forgot-password screen.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import util.PackageFlags;

public class PinUnlock extends FingerprintActivity implements DialpadView.DialpadListener {

    /**
     * Read from the intent extra; it is null when the extra is absent.
     */
    public String lockedPackage;
    /**
     * Stays null if the lookup fails, so each prompt reset falls back to R.string.app_name.
     */
    public String appLabel;
    public TextView tipText;
    public DialpadView dialpadView;
    public PasscodeView passcodeView;
    public ImageView fingerprintIcon;

    public int wrongAttempts;
    /**
     * Holds at most 4 digits; resetRunnable swaps in an empty builder after a wrong PIN.
     */
    public StringBuilder pinBuffer = new StringBuilder();

    /**
     * Replaces the default finish-on-back with AppUtils.goHome. The layout's back button routes
     * here too.
     */
    @Override
    public void onBackPressed() {
        AppUtils.goHome(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin);

        ImageView backgroundView = findViewById(R.id.iv_lock_bg);
        fingerprintIcon = findViewById(R.id.iv_fingerprint);
        ImageButton moreButton = findViewById(R.id.btn_more);

        tipText = findViewById(R.id.tv_lock_tip);
        ImageView lockIcon = findViewById(R.id.lock_icon);
        passcodeView = findViewById(R.id.passcode_view);
        dialpadView = findViewById(R.id.dialpad_view);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        moreButton.setOnClickListener(this::showMorePopup);

        Glide.with(this)
                .load(AppUtils.getLockBackground(this))
                .placeholder(R.drawable.lock_bg_1)
                .into(backgroundView);

        lockedPackage = getIntent().getStringExtra("lock_package_name");
        dialpadView.setOnButtonClickListener(this);

        boolean canUseFingerprint = AppPreferences.getInstance(this).getBoolean("lock_fingerprint", true);
        // The icon shows only when the "lock_fingerprint" preference (default true) is on and
        // isFingerprintReady passes.
        fingerprintIcon.setVisibility(canUseFingerprint && isFingerprintReady() ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(View.VISIBLE);

        // Exceptions such as NameNotFoundException for a missing package are printed and ignored.
        // appLabel then stays null and the layout's icon is kept.
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(lockedPackage, PackageFlags.APP_INFO_FLAGS);
            if (ai != null) {
                appLabel = pm.getApplicationLabel(ai).toString();
                lockIcon.setImageDrawable(pm.getApplicationIcon(ai));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the label, or the app_name string when the label is null or empty.
        tipText.setText(TextUtils.isEmpty(appLabel) ? getString(R.string.app_name) : appLabel);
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
        // Digits past the fourth are ignored until resetRunnable empties the buffer, which covers
        // the 500 ms after a wrong PIN.
        if (pinBuffer.length() < 4) {
            pinBuffer.append(digit);
            passcodeView.setSelectedCount(pinBuffer.length());
            // The check runs exactly once per attempt. For example, entering 5, 0, 0, 7 reaches
            // length 4 on the last press and checks "5007".
            if (pinBuffer.length() == 4) {
                boolean isCorrect = AppUtils.checkPin(this, pinBuffer.toString());
                if (isCorrect) {
                    unlockAndFinish();
                } else {
                    tipText.setText(R.string.lock_need_to_unlock_wrong);
                    // Posted on the activity's handler, since the reset updates the buffer, dots,
                    // backspace and prompt together.
                    handler.postDelayed(resetRunnable, 500);
                    wrongAttempts++;
                    // The dialog opens only at exactly five failures. Dismissing it by either
                    // button resets the count to 0.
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
        // Backspace shows whenever at least one digit is held.
        dialpadView.setBackspaceVisible(pinBuffer.length() > 0);
    }

    @Override
    public void onBackspace() {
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
        // Cancelling the pending reset first means the latest error's 500 ms timer decides when
        // the label returns.
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
        // The icon stays hidden afterwards, because only onCreate makes it visible.
        fingerprintIcon.setVisibility(View.GONE);
    }

    @Override
    public void onFingerprintSuccess() {
        unlockAndFinish();
    }

    @Override
    public void onFingerprintFailed() {
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
    }

    public final void unlockAndFinish() {
        releaseFingerprint();
        // Saves lockedPackage as read from the intent, possibly null, before the activity
        // finishes.
        AppUtils.saveLastLoadPackage(this, lockedPackage);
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
     * Empties the entry by replacing the builder, clears the dots, hides backspace and restores
     * the label prompt with its app_name fallback.
     */
    public final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            pinBuffer = new StringBuilder();
            passcodeView.setSelectedCount(0);
            dialpadView.setBackspaceVisible(false);
            tipText.setText(TextUtils.isEmpty(appLabel) ? getString(R.string.app_name) : appLabel);
        }
    };

    /**
     * Restores only the prompt text, leaving any typed digits untouched.
     */
    public final Runnable resetTextRunnable = new Runnable() {
        @Override
        public void run() {
            tipText.setText(TextUtils.isEmpty(appLabel) ? getString(R.string.app_name) : appLabel);
        }
    };
}
