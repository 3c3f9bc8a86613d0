/*
 * Shows the pattern lock over another app, whose package name arrives in the "lock_package_name"
 * intent extra, with fingerprint as an alternative when it is enabled and ready. onCreate looks up
 * that app's label and icon. The label, or the app_name string when the label is empty, is the
 * idle prompt that every reset restores. A correct pattern and a fingerprint success both go
 * through unlockAndFinish, which saves the package through AppUtils and finishes. Wrong attempts
 * are counted, and the fifth one offers the forgot-password screen.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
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
import util.PackageFlags;

public class PatternUnlock extends FingerprintActivity implements PatternLockListener {

    /**
     * Read from the intent extra; it is null when the extra is absent.
     */
    public String lockedPackage;
    /**
     * Stays null when the package lookup fails or finds nothing, so every prompt reset falls back
     * to R.string.app_name.
     */
    public String appLabel;
    public ImageView fingerprintIcon;
    public PatternLockView patternView;
    public int wrongAttempts;
    public TextView tipText;

    /**
     * Replaces the default back behaviour, which would finish this activity, with AppUtils.goHome.
     * The layout's back button also routes here through onBackClick.
     */
    @Override
    public void onBackPressed() {
        AppUtils.goHome(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);

        ImageView backgroundView = findViewById(R.id.iv_lock_bg);
        fingerprintIcon = findViewById(R.id.iv_fingerprint);
        ImageButton moreButton = findViewById(R.id.btn_more);
        ImageView lockIcon = findViewById(R.id.lock_icon);

        tipText = findViewById(R.id.tv_lock_tip);
        patternView = findViewById(R.id.lock_pattern_view);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        moreButton.setOnClickListener(this::showMorePopup);

        Glide.with(this)
                .load(AppUtils.getLockBackground(this))
                .placeholder(R.drawable.lock_bg_1)
                .into(backgroundView);

        lockedPackage = getIntent().getStringExtra("lock_package_name");
        patternView.addListener(this);

        boolean canUseFingerprint = AppPreferences.getInstance(this).getBoolean("lock_fingerprint", true);
        // The icon shows only when the "lock_fingerprint" preference (default true) is on and
        // isFingerprintReady passes.
        fingerprintIcon.setVisibility(canUseFingerprint && isFingerprintReady() ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(View.VISIBLE);

        // Any exception from the lookup, such as NameNotFoundException for a package that is not
        // installed, is printed and ignored. appLabel then stays null and the layout's own icon
        // remains.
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
        // The idle prompt is the locked app's label. For example, a null or empty label shows the
        // app_name string instead.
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
        // The check is delegated to AppUtils.checkPattern with the points as the view reported
        // them.
        boolean isCorrect = AppUtils.checkPattern(this, pattern);
        if (isCorrect) {
            unlockAndFinish();
        } else {
            tipText.setText(R.string.lock_need_to_unlock_wrong);
            // The wrong pattern stays visible for 500 ms before the runnable clears it, unless a
            // new pattern is already in progress.
            patternView.postDelayed(resetPatternRunnable, 500);
            wrongAttempts++;
            // Fires only at exactly five. Dismissing the dialog by either button resets the count
            // to 0 through resetWrongAttempts.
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
        // Cancelling the pending reset first means only the latest error's 500 ms timer restores
        // the label.
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
        // Once hidden after an error, the icon stays hidden, because only onCreate sets its
        // visibility.
        fingerprintIcon.setVisibility(View.GONE);
    }

    @Override
    public void onFingerprintSuccess() {
        unlockAndFinish();
    }

    @Override
    public void onFingerprintFailed() {
        // No text changes here; the re-posted runnable simply restores the label prompt after 500
        // ms.
        fingerprintIcon.removeCallbacks(resetTextRunnable);
        fingerprintIcon.postDelayed(resetTextRunnable, 500);
    }

    public final void unlockAndFinish() {
        releaseFingerprint();
        // Saves lockedPackage as it was read from the intent, possibly null, before the activity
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

    public final Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            // The reset is skipped if the user started a new pattern during the delay, leaving the
            // wrong-pattern text until the next result.
            if (!patternView.isInProgress()) {
                patternView.clearPattern();
                tipText.setText(TextUtils.isEmpty(appLabel) ? getString(R.string.app_name) : appLabel);
            }
        }
    };

    public final Runnable resetTextRunnable = new Runnable() {
        @Override
        public void run() {
            // The fallback is recomputed on each run, so the prompt always matches the current
            // appLabel.
            tipText.setText(TextUtils.isEmpty(appLabel) ? getString(R.string.app_name) : appLabel);
        }
    };
}
