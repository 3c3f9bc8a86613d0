package util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.renberen.applock.model.LockInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers: the stored PIN and pattern, the app's own lock state, permission checks and
 * outside links.
 */
public final class AppUtils {
    private static final String KEY_PIN = "lock_pin";
    private static final String KEY_PATTERN = "lock_pattern";
    private static final String KEY_LAST_LOAD_PACKAGE = "last_load_package_name";
    private static final String KEY_LOCK_WALLPAPER = "lock_wallpaper";

    /** The app's live activities; touched on the main thread only. */
    private static final List<Activity> activities = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppUtils() {
    }

    // PIN and pattern: only a SHA-256 digest is stored.

    public static void savePin(Context context, String pin) {
        AppPreferences.getInstance(context).putString(KEY_PIN, digest(pin));
    }

    public static boolean checkPin(Context context, String pin) {
        return digest(pin).equals(AppPreferences.getInstance(context).getString(KEY_PIN));
    }

    public static boolean isPinSet(Context context) {
        return !TextUtils.isEmpty(AppPreferences.getInstance(context).getString(KEY_PIN));
    }

    /** Clears the PIN. */
    public static void clearPassword(Context context) {
        AppPreferences.getInstance(context).remove(KEY_PIN);
    }

    public static void savePattern(Context context, List<Point> pattern) {
        AppPreferences.getInstance(context).putString(KEY_PATTERN, digest(encodePattern(pattern)));
    }

    /**
     * True for the same cells in the same order as the saved pattern.
     */
    public static boolean checkPattern(Context context, List<Point> pattern) {
        return digest(encodePattern(pattern)).equals(AppPreferences.getInstance(context).getString(KEY_PATTERN));
    }

    public static boolean isPatternSet(Context context) {
        return !TextUtils.isEmpty(AppPreferences.getInstance(context).getString(KEY_PATTERN));
    }

    public static void clearPattern(Context context) {
        AppPreferences.getInstance(context).remove(KEY_PATTERN);
    }

    /** PIN mode: the pattern is dropped, so going back to pattern asks for a new one. */
    public static void switchToPin(Context context) {
        clearPattern(context);
    }

    /** Pattern mode: the PIN is dropped, so going back to PIN asks for a new one. */
    public static void switchToPattern(Context context) {
        clearPassword(context);
    }

    /** "x,y;" per cell, in drawing order. */
    private static String encodePattern(List<Point> pattern) {
        StringBuilder text = new StringBuilder();
        for (Point point : pattern) {
            text.append(point.x).append(',').append(point.y).append(';');
        }
        return text.toString();
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Lock state

    /**
     * Stores the package that may come to the front next without a lock screen.
     */
    public static void saveLastLoadPackage(Context context, String packageName) {
        AppPreferences.getInstance(context).putString(KEY_LAST_LOAD_PACKAGE, packageName);
    }

    public static void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public static void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every live activity of the app, so it asks for its own unlock again. Callable from
     * any thread: the work is posted to the main thread.
     */
    public static void resetLockState() {
        mainHandler.post(() -> {
            for (Activity activity : new ArrayList<>(activities)) {
                activity.finish();
            }
        });
    }

    public static void goHome(Context context) {
        context.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Permissions

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasOverlayAccess(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    // Lists

    public static boolean containsLockInfo(List<LockInfo> list, String packageName) {
        for (LockInfo info : list) {
            if (info.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsResolveInfo(List<ResolveInfo> list, String packageName) {
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    // Lock screen background

    /**
     * The chosen lock screen background, or null when none was chosen.
     */
    public static Uri getLockBackground(Context context) {
        String uri = AppPreferences.getInstance(context).getString(KEY_LOCK_WALLPAPER);
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    public static void setLockBackground(Context context, Uri uri) {
        AppPreferences.getInstance(context).putString(KEY_LOCK_WALLPAPER, uri.toString());
    }

    // Outside links

    /**
     * Throws ActivityNotFoundException when nothing can show the URL.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's store listing, in the web page when no store app handles market: links.
     * Returns whether a screen opened.
     */
    public static boolean openAppInStore(Context context, String packageName) {
        saveLastLoadPackage(context, "com.android.vending");
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
                return true;
            } catch (ActivityNotFoundException e1) {
                return false;
            }
        }
    }
}
