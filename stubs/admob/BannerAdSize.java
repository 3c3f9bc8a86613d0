/*
 * Stand-in for the AdMob SDK's banner size: only the width (dp) of an adaptive banner.
 */
package admob;

import android.content.Context;

public class BannerAdSize {
    public final int widthDp;

    private BannerAdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    /** An adaptive banner size for the given width in dp. */
    public static BannerAdSize adaptive(Context context, int widthDp) {
        return new BannerAdSize(widthDp);
    }
}
