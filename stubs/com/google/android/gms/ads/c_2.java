/*
 * Stand-in for the AdMob SDK's load error, handed to BannerAdCallback.onFailedToLoad. Here it only
 * carries a message saying why the load failed.
 */
package com.google.android.gms.ads;

public class c_2 {
    public final String message;

    public c_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
