/*
 * Stand-in for the AdMob SDK's banner view. There is no ad network here: the view draws nothing
 * and every load fails, reported to the listener on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private boolean paused;
    /** The failure report of the last load, until delivered; held while paused. */
    private Runnable pendingReport;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Load: with no network it fails, reported on the main thread (after resume() if paused). */
    public void loadAd(AdRequest request) {
        if (pendingReport != null) handler.removeCallbacks(pendingReport);
        pendingReport = () -> {
            pendingReport = null;
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError("no ad network for " + adUnitId));
        };
        if (!paused) handler.post(pendingReport);
    }

    /** Destroy: a report not yet delivered is dropped, and no more are made to the listener. */
    public void destroy() {
        if (pendingReport != null) handler.removeCallbacks(pendingReport);
        pendingReport = null;
        listener = null;
    }

    /** Pause: holds back a report not yet delivered. */
    public void pause() {
        paused = true;
        if (pendingReport != null) handler.removeCallbacks(pendingReport);
    }

    /** Resume: delivers a report held back by pause(). */
    public void resume() {
        paused = false;
        if (pendingReport != null) handler.post(pendingReport);
    }
}
