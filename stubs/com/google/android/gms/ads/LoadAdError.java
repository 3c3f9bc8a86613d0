/*
 * Stand-in for the AdMob SDK's load error, handed to AdListener.onAdFailedToLoad. Here it only
 * carries a message saying why the load failed.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
