// Stands in for an ad service's interstitial: this build shows no ads.
package wsmr.notredame.book;

import android.app.Activity;

public class AdBannerLoader {
    /** No ad to show: the interstitial is over at once. */
    public static void showInterstitial(Activity activity, AdLoadListener listener) {
        listener.onAdClosed();
    }

    public static void reset() {
    }
}
