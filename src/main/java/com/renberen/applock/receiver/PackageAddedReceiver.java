/*
 * Resolves each package URI against AppDatabase. A real uninstall deletes the stored LockInfo and
 * announces APP_REMOVED through the local broadcast manager. An install of a launchable package
 * either saves a new entry and, when locking is on, opens NewAppInstallLocker, or refreshes an
 * existing entry's label and announces APP_INSTALLED. Call register before expecting broadcasts;
 * unregister throws if the receiver is not registered on that context.
 */
package com.renberen.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renberen.applock.activity.NewAppInstallLocker;
import com.renberen.applock.model.LockInfo;

import util.AppDatabase;
import util.AppPreferences;
import util.PackageFlags;

/**
 * Registered at runtime for package-added and package-removed broadcasts. The entry is stored,
 * refreshed or dropped, and the user is prompted or listeners are told.
 */
public class PackageAddedReceiver extends BroadcastReceiver {
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }

        // For a package: URI, the scheme-specific part is the bare package name.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        // Looked up before branching, so the removal and install paths both work from the stored
        // entry, which may be null.
        LockInfo lockInfo = AppDatabase.getInstance(context).getLockInfo(packageName);
        // A removal that is part of an update keeps the row; a real uninstall drops it.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            if (lockInfo != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                AppDatabase.getInstance(context).delete(lockInfo);
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.renberen.applock.APP_REMOVED").putExtra("lock_info", lockInfo));
            }
            return;
        }
        // Packages with no launcher entry are ignored, so they never get a stored row or a prompt.
        if (pm.getLaunchIntentForPackage(packageName) != null) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(packageName, PackageFlags.APP_INFO_FLAGS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (appInfo != null) {
                pm.getApplicationIcon(appInfo);
                String appName = pm.getApplicationLabel(appInfo).toString();

                // A first sighting is saved unlocked. If locking is on (missing preference counts
                // as on), the new entry is passed to NewAppInstallLocker; NEW_TASK is needed
                // because a receiver context is not an Activity. This branch sends no
                // APP_INSTALLED broadcast.
                if (lockInfo == null) {
                    lockInfo = new LockInfo(packageName);
                    lockInfo.setAppName(appName);
                    lockInfo.setAppInfo(appInfo);
                    AppDatabase.getInstance(context).saveLockInfo(lockInfo);

                    AppPreferences preferences = AppPreferences.getInstance(context);

                    if (preferences.getBoolean("app_lock_state", true)) {
                        context.startActivity(new Intent(context, NewAppInstallLocker.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("lock_info", lockInfo));
                    }
                } else {
                    // The stored row is rewritten only when the label changed, while the broadcast
                    // goes out either way. The stored label must be non-null here.
                    if (!lockInfo.getAppName().equals(appName)) {
                        lockInfo.setAppName(appName);
                        AppDatabase.getInstance(context).saveLockInfo(lockInfo);
                    }

                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("com.renberen.applock.APP_INSTALLED").putExtra("lock_info", lockInfo));
                }
            }
        }
    }
}
