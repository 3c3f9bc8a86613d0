/*
 * On boot, starts the app-list loading service and also the lock service unless the app_lock_state
 * preference is false. A missing preference counts as enabled.
 */
package com.renberen.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renberen.applock.service.LoadAppListService;
import com.renberen.applock.service.LockService;

import util.AppPreferences;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LoadAppListService.start(context);

        AppPreferences preferences = AppPreferences.getInstance(context);
        if (preferences.getBoolean("app_lock_state", true)) {
            LockService.start(context);
        }
    }
}
