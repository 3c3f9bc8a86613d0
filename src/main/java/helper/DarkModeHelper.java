package helper;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import util.AppPreferences;

/**
 * Night mode chosen in the drawer, stored under "dark_mode" (light when never set).
 */
public final class DarkModeHelper {
    private static final String KEY_DARK_MODE = "dark_mode";

    private DarkModeHelper() {
    }

    /**
     * Flips and stores the mode. AppCompatDelegate recreates the started activities, this one
     * included.
     */
    public static void toggle(Activity activity) {
        boolean dark = !AppPreferences.getInstance(activity).getBoolean(KEY_DARK_MODE);
        AppPreferences.getInstance(activity).putBoolean(KEY_DARK_MODE, dark);
        setNightMode(dark);
    }

    /**
     * Applies the stored mode, for the start of the process.
     */
    public static void applyStoredMode(Context context) {
        setNightMode(AppPreferences.getInstance(context).getBoolean(KEY_DARK_MODE));
    }

    private static void setNightMode(boolean dark) {
        AppCompatDelegate.setDefaultNightMode(dark
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
