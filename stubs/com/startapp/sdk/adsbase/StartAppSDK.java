/*
 * Stand-in for the StartApp SDK's setup calls. There is no ad network here, so it only records the
 * app id and the consent given.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class StartAppSDK {
    static String appId;
    static boolean returnAds;
    /** Consent given per consent type. */
    static final Map<String, Boolean> userConsent = new HashMap<>();

    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
        StartAppSDK.returnAds = returnAds;
    }

    public static synchronized void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        userConsent.put(type, enabled);
    }
}
