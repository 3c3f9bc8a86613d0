/*
 * First screen of the app. It starts LoadAppListService, then either forwards to a self-unlock
 * screen when setup is already complete or shows up to three setup steps: create a pattern, grant
 * usage access and grant overlay permission. Each step's button opens a screen for a result;
 * onActivityResult refreshes that step's check mark and calls markSetupComplete, which turns
 * locking on and reveals the start button once all requirements hold. Below Q the overlay step
 * counts as done and its card is hidden; below Lollipop the usage-access card is hidden.
 */
package com.renberen.applock.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renberen.applock.R;
import com.renberen.applock.service.LoadAppListService;
import com.renberen.applock.service.LockService;

import util.AppPreferences;
import util.AppUtils;

public class Splash extends BaseActivity {
    public ImageView step1Check;
    public ImageView step2Check;
    public ImageView step3Check;
    public Button startButton;
    public Button step1Button;
    public Button step2Button;
    public Button step3Button;
    public View step2Card;
    public View step3Card;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        // Started on every creation, before the setup check, so also when the screen forwards
        // straight away.
        LoadAppListService.start(this);

        step1Check = findViewById(R.id.iv_step_1_check);
        step2Check = findViewById(R.id.iv_step_2_check);
        step3Check = findViewById(R.id.iv_step_3_check);
        startButton = findViewById(R.id.btn_start);
        step1Button = findViewById(R.id.btn_step_1);
        step2Button = findViewById(R.id.btn_step_2);
        step3Button = findViewById(R.id.btn_step_3);
        step2Card = findViewById(R.id.cv_step_2);
        step3Card = findViewById(R.id.cv_step_3);

        step1Button.setOnClickListener(this::openCreatePattern);
        startButton.setOnClickListener(this::openMainActivity);
        step2Button.setOnClickListener(this::openUsageAccessSettings);
        step3Button.setOnClickListener(this::openOverlaySettings);

        // Setup already done: go straight to the self-unlock screen
        if (AppUtils.hasUsageAccess(this) && (AppUtils.isPatternSet(this) || AppUtils.isPinSet(this)) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this))) {
            // The flag defaults to true when nothing is stored, so LockService starts unless false
            // was saved.
            final boolean appLockState = AppPreferences.getInstance(this).getBoolean("app_lock_state", true);
            if (appLockState) {
                LockService.start(this);
            }
            // use_pin picks the PIN or pattern screen, and the extra names the app's own package
            // as the one to unlock.
            Intent pinIntent = new Intent(this, AppPreferences.getInstance(this).getBoolean("use_pin") ? PinSelfUnlock.class : PatternSelfUnlock.class);
            pinIntent.putExtra("lock_package_name", "com.renberen.applock");
            startActivity(pinIntent);
            // Finishing removes this screen, so back does not return to it.
            finish();
        } else {
            refreshStep1();
            refreshStep2();
            refreshStep3();
        }

    }

    private void openCreatePattern(View v) {
        startActivityForResult(new Intent(this, CreatePattern.class), 13);
    }

    private void openMainActivity(View v) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; each refresh re-reads the real state, so coming back without
        // granting leaves the step open.
        super.onActivityResult(requestCode, resultCode, data);
        // 13: pattern created, 14: usage access, 15: overlay permission
        switch (requestCode) {
            case 13:
                refreshStep1();
                markSetupComplete();
                break;
            case 14:
                refreshStep2();
                markSetupComplete();
                break;
            case 15:
                refreshStep3();
                markSetupComplete();
                break;
        }
    }


    // Enables locking and shows the start button once every step is done
    public final void markSetupComplete() {
        // Each call that passes writes the flag and starts LockService again, even if an earlier
        // step already did.
        if (AppUtils.hasUsageAccess(this) && AppUtils.isPatternSet(this) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this))) {
            AppPreferences.getInstance(this).putBoolean("app_lock_state", true);
            LockService.start(this);
            startButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Marks step one done with the secondary color and disables its button; nothing is reset when
     * no pattern exists.
     */
    public final void refreshStep1() {
        if (AppUtils.isPatternSet(this)) {
            step1Check.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondary));
            step1Button.setEnabled(false);
        }
    }

    public final void refreshStep2() {
        if (AppUtils.hasUsageAccess(this)) {
            step2Check.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondary));
            step2Button.setEnabled(false);
        }
        // Below Lollipop openUsageAccessSettings does nothing, so its card is hidden there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            step2Card.setVisibility(View.GONE);
        } else {
            step2Card.setVisibility(View.VISIBLE);
        }
    }

    public final void refreshStep3() {
        // Below Q overlay permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this)) {
            step3Check.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondary));
            step3Button.setEnabled(false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            step3Card.setVisibility(View.GONE);
        } else {
            step3Card.setVisibility(View.VISIBLE);
        }
    }

    private void openUsageAccessSettings(final View v) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 14);
                // A second later PermissionDialog is started from a delayed post on the tapped
                // view.
                v.postDelayed(this::openPermissionDialog, 1000);
            } catch (Exception e) {
                // If the settings screen cannot be started, a toast is shown and the delayed
                // dialog is never posted, since the throw skips that line.
                Toast.makeText(this, R.string.msg_settings_not_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openOverlaySettings(final View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The package: Uri points the settings screen at this app's own entry.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                        .parse("package:com.renberen.applock")), 15);
                v.postDelayed(this::returnToPermissionDialog, 1000);
            } catch (Exception e) {
                Toast.makeText(this, R.string.msg_settings_not_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void returnToPermissionDialog() {
        startActivity(new Intent(this, PermissionDialog.class));
    }

    private void openPermissionDialog() {
        startActivity(new Intent(this, PermissionDialog.class));
    }

}
