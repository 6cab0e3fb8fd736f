/*
 * Opens the store listing named by a string resource and picks the link form by build type. An
 * isAmazonBuild build turns the link into a package name and opens an app URI with a web fallback.
 * Alternative-store builds open the link IntentHelper returns, if it is non-empty. All other
 * builds open a market URI with a web fallback.
 */
package wsmr.notredame.book;

import android.content.Context;
import android.widget.Toast;

public class Market312501 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market312501_sublink);
        if (IntentHelper.isAmazonBuild())
        {
            String app = IntentHelper.getAmazonPackageName(link);
            if (app.length() > 0) {
                IntentHelper.openWithFallback(context, "amzn://apps/" + app, "http://www.amazon.com/gp/mas/dl/" + app);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isAlternativeStoreBuild())
        {
            String storeLink = IntentHelper.getAlternativeStoreLink(context, link);
            if (storeLink == null) {
                // ignore
            } else if (storeLink.equals("")) {
                // ignore
            } else {
                IntentHelper.openWithFallback(context, storeLink, storeLink);
            }
        }  else {
            IntentHelper
                            .openWithFallback(
                                    context,
                                    "market://" + link,
                                    ((link.startsWith("details?")) || (link
                                            .startsWith("developer?"))) ? "http://play.google.com/store/apps/" + link
                                            : link.startsWith("dev?") ? "https://play.google.com/store/apps/"
                                            + link
                                            : "http://play.google.com/store/" + link);
        }
    }
}
