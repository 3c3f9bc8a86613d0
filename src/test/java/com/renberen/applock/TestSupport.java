package com.renberen.applock;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import util.AppDatabase;
import util.AppPreferences;

/**
 * Shared test setup. The app keeps one database and one preferences wrapper per process, while
 * Robolectric gives each test a new application: reset() drops them so no test sees another's,
 * and makes AsyncTasks run at once so that idle() delivers their results.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() throws Exception {
        Field db = AppDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((AppDatabase) db.get(null)).close();
        db.set(null, null);
        Field preferences = AppPreferences.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        preferences.set(null, null);
        BillingClient.clearTestPurchases();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs an app with a launcher activity, as a user's phone would have it. */
    public static void installApp(String packageName, String label, boolean system) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Runs what is queued on the main thread (AsyncTasks run at once, see reset()). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
