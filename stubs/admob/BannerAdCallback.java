/*
 * Stand-in for the AdMob SDK's banner listener. The AdView stand-in only ever calls
 * onFailedToLoad, as there is no ad network.
 */
package admob;

import com.google.android.gms.ads.c_2;

public interface BannerAdCallback {
    void onClosed();

    void onFailedToLoad(c_2 error);

    void onLoaded();
}
