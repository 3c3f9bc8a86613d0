package util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint unlock through the framework FingerprintManager (Android M and later; earlier
 * versions have no support). Results come on the main thread.
 */
public class FingerprintHelper {

    public interface FingerprintCallback {
        void onFingerprintSuccess();

        /** A finger was read but not recognised; listening goes on. */
        void onFingerprintFailed();

        /** The sensor stopped, e.g. after too many tries; listening has ended. */
        void onFingerprintError();
    }

    private final FingerprintManager manager;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Context context, FingerprintCallback callback) {
        this.callback = callback;
        manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    /** The device has a fingerprint sensor. */
    public boolean isSupported() {
        return manager != null && manager.isHardwareDetected();
    }

    /** A sensor is there and at least one fingerprint is enrolled. */
    public boolean isReady() {
        return isSupported() && manager.hasEnrolledFingerprints();
    }

    public boolean isAuthenticating() {
        return cancellationSignal != null;
    }

    /**
     * Starts listening, unless not ready or already listening.
     */
    public void startListening() {
        if (!isReady() || isAuthenticating()) {
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                callback.onFingerprintSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFingerprintFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The cancel that release() makes is not reported.
                if (signal.isCanceled()) {
                    return;
                }
                cancellationSignal = null;
                callback.onFingerprintError();
            }
        }, null);
    }

    /** Stops listening. */
    public void release() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }
}
