/*
 * Requests hold their state in fields: request stores the callback and permissions, then either
 * calls onGranted at once or asks the system. The activity must pass its permission results to
 * handlePermissionsResult and its activity results to handleActivityResult; both re-check through
 * checkPermissions, which ends in onGranted, onDenied or the settings dialog. Set the title,
 * message and required flag before request, since the dialog reads them later.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;

/**
 * Requests runtime permissions with its own request code. When a required permission is refused,
 * a dialog offers the app's settings screen; the result of that screen is re-checked in
 * handleActivityResult.
 */
public class PermissionHelper {
    /**
     * One code serves both the system permission prompt and the settings screen, so either result
     * leads back to checkPermissions.
     */
    private static final int REQUEST_CODE = 1001;

    private final Activity activity;
    private boolean required;
    private int title;
    private int message;
    private Runnable onOpenSettings;
    /**
     * Callback and permissions belong to the latest request; a second request before the first is
     * answered replaces both.
     */
    private PermissionCallback callback;
    private String[] permissions;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /** A required permission that is refused leads to the settings dialog instead of onDenied. */
    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    /** Runs just before the settings screen is started. */
    public void setOnOpenSettings(Runnable onOpenSettings) {
        this.onOpenSettings = onOpenSettings;
    }

    public void request(PermissionCallback callback, String... permissions) {
        this.callback = callback;
        this.permissions = permissions;
        // When everything is already held, no prompt is shown and onGranted runs before request
        // returns.
        if (hasPermissions(activity, permissions)) {
            callback.onGranted();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    /** Returns whether the request code was this helper's (the settings screen); then re-checks. */
    public boolean handleActivityResult(int requestCode) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        checkPermissions();
        return true;
    }

    public void handlePermissionsResult(int requestCode) {
        if (requestCode == REQUEST_CODE) {
            checkPermissions();
        }
    }

    /**
     * True for an empty array; one missing permission is enough for false, e.g. camera granted but
     * microphone not gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * For a required request that stays refused, this loops: settings screen,
     * handleActivityResult, checkPermissions, dialog again, until granted or Cancel gives
     * onDenied.
     */
    private void checkPermissions() {
        if (hasPermissions(activity, permissions)) {
            callback.onGranted();
        } else if (required) {
            showSettingsDialog();
        } else {
            callback.onDenied();
        }
    }

    private void showSettingsDialog() {
        // Not cancelable, so the dialog only closes through a button: settings or onDenied.
        new MaterialAlertDialogBuilder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.permission_open_settings, (dialog, which) -> openSettings())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onDenied())
                .show();
    }

    private void openSettings() {
        if (onOpenSettings != null) {
            onOpenSettings.run();
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // The settings screen returns under REQUEST_CODE, which is what handleActivityResult
        // matches.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
