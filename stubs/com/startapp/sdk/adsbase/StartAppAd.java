/*
 * Stand-in for the StartApp SDK's interstitial ad. There is no ad network here: a load fails
 * (onFailedToReceiveAd on the main thread), so no ad is ever ready and none is shown.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd {
    static boolean splashDisabled;
    static boolean autoInterstitialDisabled;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface AdEventListener {
        void onReceiveAd();

        void onFailedToReceiveAd();
    }

    public interface AdDisplayListener {
        /** The shown ad was closed. */
        void adHidden();
    }

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        splashDisabled = true;
    }

    public static void disableAutoInterstitial() {
        autoInterstitialDisabled = true;
    }

    /** With no network the load fails. */
    public void loadAd(AdEventListener listener) {
        handler.post(listener::onFailedToReceiveAd);
    }

    /** Loads always fail here, so no ad is ever ready. */
    public boolean isReady() {
        return false;
    }

    /** Shows the loaded ad, if any, and returns whether it did: none is ever loaded here. */
    public boolean showAd(AdDisplayListener listener) {
        return false;
    }
}
