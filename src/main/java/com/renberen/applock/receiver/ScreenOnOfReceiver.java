/*
 * Base for receivers registered at runtime that splits screen-on and screen-off broadcasts into
 * two callbacks for subclasses; the system delivers these two actions only to receivers registered
 * in code.
 */
package com.renberen.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ScreenOnOfReceiver extends BroadcastReceiver {
    public abstract void onScreenOn(Context context);

    public abstract void onScreenOff(Context context);

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a null action into "null", which matches no case, so the switch
        // does not throw on a null string. Other actions are ignored.
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                onScreenOff(context);
                break;
            case Intent.ACTION_SCREEN_ON:
                onScreenOn(context);
                break;
        }
    }
}
