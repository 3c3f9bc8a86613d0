/*
 * Stand-in for Firebase remote config. There is no server here: a fetch succeeds with nothing
 * fetched, so the activated values stay empty and reads give the defaults ("" and 0).
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

import settings.ConfigSettings;
import tasks.FetchResult;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private ConfigSettings settings;
    /** Values of the last fetch: none, as there is no server. */
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Applies the settings and fetches; with no server the fetch succeeds with no values. */
    public synchronized FetchResult s(ConfigSettings settings) {
        this.settings = settings;
        return new FetchResult(true);
    }

    /** Activates the fetched values in place of the active ones. */
    public synchronized void h() {
        activated.clear();
        activated.putAll(fetched);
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
