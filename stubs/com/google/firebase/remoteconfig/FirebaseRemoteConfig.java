/*
 * Stand-in for Firebase remote config. There is no server here: a fetch succeeds with nothing
 * fetched, so the activated values stay empty and reads give the defaults ("" and 0). Its tasks
 * are Play services tasks that have already completed.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    /** Values of the last fetch: none, as there is no server. */
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Applies the settings. */
    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Fetches, which with no server succeeds with no values, and activates the fetched values in
     * place of the active ones; the result says whether the active values changed.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        boolean changed = !activated.equals(fetched);
        activated.clear();
        activated.putAll(fetched);
        return Tasks.forResult(changed);
    }

    /** The activated value, or "" if there is none. */
    public synchronized String getString(String key) {
        String value = activated.get(key);
        return value != null ? value : "";
    }

    /** The activated value as a long, or 0 if there is none. */
    public synchronized long getLong(String key) {
        String value = activated.get(key);
        return value != null ? Long.parseLong(value) : 0;
    }
}
