/*
 * Applies the stored dark mode once at process start through a single static call.
 */
package util;

import android.app.Application;

import helper.DarkModeHelper;

/**
 * Process-wide setup run from MainApplication.onCreate.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Application application) {
        DarkModeHelper.applyStoredMode(application);
    }
}
