/*
 * Runs a foreground service that polls which app is in front and opens a PIN or pattern unlock
 * screen when a locked app appears. onCreate posts the ongoing notification and registers the
 * screen receiver, plus the package receiver on Android O and later. onStartCommand starts at most
 * one poll thread, guarded by the monitoring flag. runMonitor reads the foreground package every
 * 210 ms and compares it with the "last_load_package_name" preference. Screen off ends the loop
 * and clears that preference, and screen on restarts it through start.
 */
package com.renberen.applock.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renberen.applock.R;
import com.renberen.applock.activity.PatternUnlock;
import com.renberen.applock.activity.PinUnlock;
import com.renberen.applock.activity.Splash;
import com.renberen.applock.receiver.PackageAddedReceiver;
import com.renberen.applock.receiver.ScreenOnOfReceiver;

import java.util.List;

import util.AppDatabase;
import util.AppPreferences;
import util.AppUtils;

public class LockService extends Service {
    /**
     * Only used below Lollipop, where getRunningTasks reports the top activity.
     */
    public ActivityManager activityManager;
    /**
     * running keeps the poll loop going. monitoring is true while a loop thread is alive, and
     * onStartCommand checks it to avoid starting a second thread. Both are read across threads.
     */
    public volatile boolean running = false;
    public volatile boolean monitoring = false;

    /**
     * Screen events drive the loop: off ends it and clears the last package, so a locked app
     * prompts again after the screen comes back; on sets running and calls start.
     */
    public final ScreenOnOfReceiver screenReceiver = new ScreenOnOfReceiver() {
        @Override
        public void onScreenOff(Context context) {
            AppPreferences.getInstance(context).remove("last_load_package_name");

            running = false;
            AppUtils.resetLockState();
        }

        @Override
        public void onScreenOn(Context context) {
            running = true;
            // Goes through onStartCommand, which starts a new loop thread only once the previous
            // one has set monitoring to false; a loop that is just ending restarts itself.
            start(context);
        }
    };

    public final PackageAddedReceiver packageReceiver = new PackageAddedReceiver();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding gets null.
        return null;
    }

    /**
     * Poll loop that runs on its own thread until running is false. onStartCommand has set
     * monitoring before starting it.
     */
    private void runMonitor() {
        while (running) {
            // An empty result means nothing moved to the foreground in the lookback window, which
            // skips every check and just sleeps.
            String packageName = getForegroundPackage();
            String lastPackageName = AppPreferences.getInstance(this).getString("last_load_package_name");
            if (!TextUtils.isEmpty(packageName) && !"com.renberen.applock".equals(packageName)) {
                // Installer and permission screens keep the current unlock state
                if (!packageName.endsWith(".packageinstaller") && !packageName.endsWith(".android.permissioncontroller")) {
                    // An empty marker resets lock state; a different app in front clears the
                    // marker, so coming back to the marked app later prompts again.
                    if (TextUtils.isEmpty(lastPackageName)) {
                        AppUtils.resetLockState();
                    } else if (!lastPackageName.equals(packageName)) {
                        AppPreferences.getInstance(this).remove("last_load_package_name");
                    }
                }

                // All five conditions must hold: the lock is enabled (default true), usage or
                // overlay access is granted, the app is not the home app, it is stored as locked,
                // and it differs from the marker read at the top. For example, with marker "a" and
                // locked "b" in front, the marker is cleared above and the screen shows for "b".
                if (AppPreferences.getInstance(this).getBoolean("app_lock_state", true)
                        && (AppUtils.hasUsageAccess(this) || AppUtils.hasOverlayAccess(this))
                        && !isLauncher(packageName)
                        && AppDatabase.getInstance(this).isLocked(packageName)
                        && !lastPackageName.equals(packageName)) {
                    showLockScreen(packageName);
                    // Skips the sleep, so the next poll runs right after the unlock screen is
                    // launched.
                    continue;
                }
            }

            try {
                // This is the poll interval, so the loop notices running turning false within
                // about 210 ms.
                Thread.sleep(210);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Synchronized with onStartCommand, so clearing monitoring and checking running cannot
        // interleave with a start that is deciding whether a thread exists.
        synchronized (this) {
            monitoring = false;
            // A screen-on after the loop's last check found monitoring still true and started
            // no thread.
            if (running) onStartCommand(null, 0, 0);
        }
    }

    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the past 10 seconds, or on
     * pre-Lollipop devices the top task's package; it returns "" when none is found.
     */
    public String getForegroundPackage() {
        String packageName = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> processInfo = activityManager.getRunningTasks(1);
            if (processInfo != null && !processInfo.isEmpty()) {
                packageName = processInfo.get(0).topActivity.getPackageName();
            }
        } else {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

            long now = System.currentTimeMillis();
            UsageEvents.Event currentEvent = new UsageEvents.Event();
            // The window is 1000 * 10 = 10000 ms; events come in time order, so the last match in
            // the loop wins.
            UsageEvents usageEvents = usageStatsManager.queryEvents(now - 1000 * 10, now);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(currentEvent);

                if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = currentEvent.getPackageName();
                }
            }
        }

        return packageName;
    }

    /**
     * Resolves the default HOME activity and returns false when none resolves.
     */
    public final boolean isLauncher(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && packageName.equals(resolveInfo.activityInfo.packageName);
    }

    public final void showLockScreen(String packageName) {
        AppUtils.resetLockState();

        // The use_pin preference picks PinUnlock, otherwise PatternUnlock; the locked package goes
        // in the lock_package_name extra.
        Intent lockIntent = new Intent(this, AppPreferences.getInstance(this).getBoolean("use_pin") ? PinUnlock.class : PatternUnlock.class);
        lockIntent.putExtra("lock_package_name", packageName);
        // NEW_TASK is required to start an activity from a Service context.
        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lockIntent);
    }

    public static void start(Context context) {
        // Uses startForegroundService on O and later and startService before that; either way
        // onStartCommand runs, and onCreate supplies the required startForeground call.
        ContextCompat.startForegroundService(context, new Intent(context, LockService.class));
    }

    /**
     * onDestroy then sets running to false, so the poll thread exits after its current sleep.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, LockService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Set before any thread exists, so the loop started by the first onStartCommand runs.
        running = true;

        screenReceiver.register(this);

        // Notification channels exist only from O; the package receiver is registered in the same
        // block, so onDestroy unregisters it under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.renberen.applock.channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.protect_your_privacy));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            packageReceiver.register(this);
        }

        Notification notification = new NotificationCompat.Builder(this, "com.renberen.applock.channel")
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Splash.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.protect_your_privacy))
                .setSmallIcon(R.drawable.ic_lock)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();

        // Promotes the service to the foreground with the notification built above, as a service
        // started through startForegroundService must.
        startForeground(13, notification);
    }

    @Override
    public void onDestroy() {
        running = false;

        screenReceiver.unregister(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageReceiver.unregister(this);
        }

        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (!monitoring) {
            monitoring = true;
            new Thread(this::runMonitor).start();
        }

        return START_STICKY;
    }
}
