/*
 * Asks in a non-cancelable dialog whether to lock the newly installed app described by the
 * lock_info extra. Yes marks the LockInfo locked and saves it through AppDatabase. Either answer
 * dismisses the dialog, and its dismiss listener broadcasts APP_INSTALLED with the same LockInfo,
 * then finishes the activity.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;
import com.renberen.applock.model.LockInfo;

import java.util.Locale;

import util.AppDatabase;

public class NewAppInstallLocker extends BaseActivity {

    private void lockNewApp(LockInfo lockInfo, DialogInterface dialog, int which) {
        // Runs before the dismiss listener, so the broadcast LockInfo already carries locked =
        // true after a yes.
        lockInfo.setLocked(true);
        AppDatabase.getInstance(this).saveLockInfo(lockInfo);
    }

    private void broadcastAppInstalled(LockInfo lockInfo, DialogInterface dialog) {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.renberen.applock.APP_INSTALLED").putExtra("lock_info", lockInfo));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LockInfo lockInfo = getIntent().getParcelableExtra("lock_info");

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.confirm)
                .setMessage(String.format(Locale.getDefault(), "%s %s?",
                        getString(R.string.msg_lock_new_app), lockInfo.getAppName()))
                .setPositiveButton(R.string.yes, (dialog, which) -> lockNewApp(lockInfo, dialog, which))
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(dialog -> broadcastAppInstalled(lockInfo, dialog))
                .setCancelable(false)
                .show();
    }
}
