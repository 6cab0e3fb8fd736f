package wsmr.notredame.book;

import android.net.Uri;

/** Gives the uri that an intent or a browser is handed for a link of the web page section. */
public class UriRewriter {
    /**
     * The uri the intent opens: the link itself. code is an opaque number that nothing in the
     * project explains; it is passed on untouched and not read.
     */
    public static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /** The uri to hand to a browser: the link itself. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
