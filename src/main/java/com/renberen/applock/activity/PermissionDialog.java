/*
 * Hosts a single permission dialog inside an activity. The dialog is shown on creation, and the OK
 * button or a three-second timer dismisses it. Every dismissal finishes the activity.
 */
package com.renberen.applock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;

public class PermissionDialog extends BaseActivity {

    /**
     * Built during field initialisation on the main thread, so its delayed dismiss runs on the UI
     * thread.
     */
    public final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(R.layout.dialog_permission)
                .setOnDismissListener(this::onDialogDismissed)
                .show();
        dialog.findViewById(R.id.btn_ok).setOnClickListener(view -> dismissDialog(dialog, view));
        // Close the dialog automatically after three seconds
        handler.postDelayed(() -> dialog.dismiss(), 3000);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Clears the pending timer, so the delayed dismiss cannot run after the activity has
        // finished when the user closed the dialog first.
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Only dismisses the dialog; the dismiss listener then does the cleanup and finishes the
     * activity.
     */
    public static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }
}
