// Stands in for an ad service's banner loader: this build shows no ads.
package wsmr.notredame.book;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    /** Leaves the ad layout empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout, AdConfig.AdSlot slot) {
    }
}
