// Stands in for an ad service's interstitial listener: this build shows no ads.
package wsmr.notredame.book;

import android.app.Activity;
import android.content.Intent;

/** Starts its intent when the interstitial is over. */
public class AdLoadListener {
    private final Activity activity;
    private final Intent intent;

    public AdLoadListener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void onAdClosed() {
        activity.startActivity(intent);
    }
}
