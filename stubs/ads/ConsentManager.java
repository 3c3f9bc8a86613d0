/*
 * Stand-in for the consent / ad request setup SDK. There is no consent server here, so
 * initialize reports ConsentStatus.UNKNOWN on the main thread; the request configuration is kept.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.RequestConfiguration;

import consent.ConsentStatus;

public final class ConsentManager {
    static RequestConfiguration requestConfiguration;

    public interface ConsentCallback {
        void onConsentStatus(ConsentStatus status);
    }

    private ConsentManager() {
    }

    public static void initialize(Context context, ConsentCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onConsentStatus(ConsentStatus.UNKNOWN));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
