/*
 * Keeps the stored lock list in step with the launchable apps on the device, running on a
 * background JobIntentService worker. start queues the work, and onHandleWork first lists the
 * launcher activities and drops this app. If the "lock_is_init_db" flag is set, it reconciles the
 * stored rows: it deletes vanished or unreadable packages, refreshes changed labels and inserts
 * new packages unlocked. Otherwise it inserts every package unlocked and sets the flag. Both paths
 * end with a local "LOAD_APP_LIST_COMPLETED" broadcast, and onHandleWork relies on onCreate having
 * filled packageManager.
 */
package com.renberen.applock.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renberen.applock.model.LockInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.AppDatabase;
import util.AppPreferences;
import util.AppUtils;
import util.PackageFlags;

public class LoadAppListService extends JobIntentService {

    public PackageManager packageManager;

    public static void start(Context context) {
        // The job uses the application context and a fixed job ID; the empty Intent carries no
        // data, since onHandleWork reads everything from the package manager and database.
        enqueueWork(context.getApplicationContext(), LoadAppListService.class, 6794, new Intent());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Filled once per service instance; onHandleWork runs after onCreate and reads it.
        packageManager = getPackageManager();
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        Intent baseIntent = new Intent(Intent.ACTION_MAIN, null);
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Flags 0 yields one ResolveInfo per launcher activity, so a package with two launcher
        // icons appears twice; the loops below deduplicate by package name.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(baseIntent, 0);
        // This app itself is never listed
        for (int i = resolveInfoList.size() - 1; i >= 0; i--) {
            if (resolveInfoList.get(i).activityInfo.packageName.equals("com.renberen.applock")) {
                // Walking from the end means remove(i) never shifts an entry not yet visited.
                resolveInfoList.remove(i);
            }
        }

        // Once set, each run reconciles the stored rows against resolveInfoList instead of
        // inserting the full list.
        if (AppPreferences.getInstance(this).getBoolean("lock_is_init_db")) {
            List<LockInfo> lockInfoList = AppDatabase.getInstance(this).queryAll();
            List<LockInfo> removeList = new ArrayList<>();
            List<LockInfo> updateList = new ArrayList<>();

            // Drop stored apps that no longer have a launcher entry
            for (int id = lockInfoList.size() - 1; id >= 0; id--) {
                // Iterates backwards because matches are removed in place, leaving lockInfoList
                // with only packages still on the launcher.
                if (!AppUtils.containsResolveInfo(resolveInfoList, lockInfoList.get(id).getPackageName())) {
                    removeList.add(lockInfoList.get(id));
                    lockInfoList.remove(id);
                }
            }
            // The rows collected above are deleted in one batch after the scan.
            AppDatabase.getInstance(this).deleteAll(removeList);

            // An explicit Iterator lets the catch block remove the current row without a
            // ConcurrentModificationException.
            for (Iterator<LockInfo> iterator = lockInfoList.iterator(); iterator.hasNext(); ) {
                LockInfo info = iterator.next();
                try {
                    String appName = packageManager.getApplicationLabel(
                                    packageManager.getApplicationInfo(info.getPackageName(), PackageFlags.APP_INFO_FLAGS))
                            .toString();

                    // A row is written back only when its label changed, for example after an app
                    // update renames it.
                    if (!appName.equals(info.getAppName())) {
                        info.setAppName(appName);
                        AppDatabase.getInstance(this).saveLockInfo(info);
                    }
                } catch (Exception ignore) {
                    // Any failure in the label lookup deletes the row and drops it from
                    // lockInfoList; if the package is still in resolveInfoList, the loop below
                    // adds it back as a new unlocked entry.
                    AppDatabase.getInstance(this).delete(info);
                    iterator.remove();
                }
            }

            // One try covers the whole loop, so a single failed label lookup skips insertAll and
            // no new package from this run is stored.
            try {
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    // A package with several launcher activities is added only once, as on the first run.
                    if (!AppUtils.containsLockInfo(lockInfoList, resolveInfo.activityInfo.packageName)
                            && !AppUtils.containsLockInfo(updateList, resolveInfo.activityInfo.packageName)) {
                        LockInfo info = new LockInfo(resolveInfo.activityInfo.packageName);
                        info.setLocked(false);
                        info.setAppName(packageManager.getApplicationLabel(
                                        packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageFlags.APP_INFO_FLAGS))
                                .toString());
                        updateList.add(info);
                    }
                }

                // Insert
                AppDatabase.getInstance(this).insertAll(updateList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Application is first run, add all installed package.
            try {
                List<LockInfo> updateList = new ArrayList<>();
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    // updateList doubles as the duplicate filter, so a second launcher activity of
                    // the same package is skipped.
                    if (!AppUtils.containsLockInfo(updateList, resolveInfo.activityInfo.packageName)) {
                        LockInfo info = new LockInfo(resolveInfo.activityInfo.packageName);
                        info.setLocked(false);
                        info.setAppName(packageManager.getApplicationLabel(
                                        packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageFlags.APP_INFO_FLAGS))
                                .toString());

                        updateList.add(info);
                    }
                }

                // Insert
                AppDatabase.getInstance(this).insertAll(updateList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after the try/catch, so the flag is set even when the insert above threw.
            AppPreferences.getInstance(this).putBoolean("lock_is_init_db", true);
        }

        // Sent on both paths once the database work is done, so local receivers for this action
        // can reload the list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renberen.applock.LOAD_APP_LIST_COMPLETED"));
    }
}
