/*
 * Stand-in for the StartApp SDK's banner view. There is no ad network here: the view draws
 * nothing and its load, started on construction, fails (onFailedToReceiveAd on the main thread).
 */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {

    public Banner(Context context, BannerListener listener) {
        super(context);
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToReceiveAd(this));
    }
}
