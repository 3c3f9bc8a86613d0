package lock;

import android.app.Activity;

import com.startapp.sdk.adsbase.StartAppAd;

import app.config.AppHelper;

/**
 * BaseActivity's interstitial-ad gate. lock() loads an interstitial; each callback added runs
 * with true once an ad shown for it has closed, or at once with false when no ad may be shown
 * (none loaded, pro version bought, or the last ad was shown too recently).
 */
public class LockDelegate {

    public interface LockCallback {
        /** @param adShown whether an interstitial was shown first */
        void onResult(boolean adShown);
    }

    /** When the last interstitial was shown (ms), shared by all activities. */
    private static long lastShownAt;

    private final Activity activity;
    private final StartAppAd interstitial;
    private boolean loading;
    private boolean paused;
    /** Callback of an ad that closed while the activity was paused; runs in onResume. */
    private LockCallback pendingCallback;

    public LockDelegate(Activity activity) {
        this.activity = activity;
        interstitial = new StartAppAd(activity);
    }

    /** Whether an interstitial is loaded. */
    public boolean isLocked() {
        return interstitial.isReady();
    }

    /** Loads an interstitial, unless a load is already running. */
    public void lock() {
        if (loading) return;
        loading = true;
        interstitial.loadAd(new StartAppAd.AdEventListener() {
            @Override
            public void onReceiveAd() {
                loading = false;
            }

            @Override
            public void onFailedToReceiveAd() {
                loading = false;
            }
        });
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        if (pendingCallback != null) {
            LockCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onResult(true);
        }
    }

    public void addCallback(LockCallback callback) {
        addCallbackWithFlag(false, callback);
    }

    /**
     * @param relock load the next interstitial once the shown one has closed
     */
    public void addCallbackWithFlag(boolean relock, LockCallback callback) {
        long now = System.currentTimeMillis();
        if (isLocked() && !AppHelper.isProVersionPurchased(activity)
                && now - lastShownAt >= AppHelper.getInterstitialFrequency(activity)
                && interstitial.showAd(() -> onAdClosed(relock, callback))) {
            lastShownAt = now;
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    private void onAdClosed(boolean relock, LockCallback callback) {
        if (relock) lock();
        if (callback == null) return;
        if (paused) {
            pendingCallback = callback;
        } else {
            callback.onResult(true);
        }
    }
}
