/*
 * Device admin receiver that aborts the system's disable-requested broadcast before passing it on
 * to the base class, and returns a string resource as the text shown for a disable request.
 */
package com.renberen.applock.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.renberen.applock.R;

public class AppLockDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public CharSequence onDisableRequested(Context context, @NonNull Intent intent) {
        return context.getString(R.string.admin_receiver_status_disabled);
    }

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED.equals(intent.getAction()))
            abortBroadcast();
        super.onReceive(context, intent);
    }
}
