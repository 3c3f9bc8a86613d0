/*
 * Stand-in for the AdMob SDK's ad listener. The AdView stand-in only ever calls onAdFailedToLoad,
 * as there is no ad network.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
