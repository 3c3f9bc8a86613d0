/*
 * Stand-in for the StartApp SDK's banner listener. The Banner stand-in only ever calls
 * onFailedToReceiveAd, as there is no ad network.
 */
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onImpression(View banner);

    void onClick(View banner);
}
