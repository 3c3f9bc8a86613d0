package rate;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;

/**
 * Asks for a rating while the "show_rate" preference is still true (it is cleared once the store
 * has opened).
 */
public class RateChecker {
    private final Activity activity;
    private Runnable onRateListener;

    public RateChecker(Activity activity) {
        this.activity = activity;
    }

    public RateChecker setOnRateListener(Runnable onRateListener) {
        this.onRateListener = onRateListener;
        return this;
    }

    /** Shows the rate dialog and returns true while "show_rate" is true; otherwise false. */
    public boolean showIfNeeded() {
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_rate", true)) {
            return false;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, (dialog, which) -> onRateListener.run())
                .setNegativeButton(R.string.rate_dialog_later, null)
                .show();
        return true;
    }
}
