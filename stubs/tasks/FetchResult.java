/*
 * Stand-in for the Firebase task of a remote config fetch. The fetch has already completed when
 * this is handed out; listeners are called on the main thread.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

public class FetchResult {
    private final boolean successful;

    public interface OnCompleteListener {
        void onComplete(FetchResult result);
    }

    public FetchResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public FetchResult addOnCompleteListener(OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
