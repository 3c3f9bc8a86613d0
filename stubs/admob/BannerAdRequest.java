/*
 * Stand-in for the AdMob SDK's ad request. The callers set nothing on it, so it carries nothing.
 */
package admob;

public class BannerAdRequest {

    public static class Builder {
        public BannerAdRequest build() {
            return new BannerAdRequest();
        }
    }
}
