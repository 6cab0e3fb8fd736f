package wsmr.notredame.book;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Small helpers for the links of the web page section. */
public class UriUtils {
    private static final String ASSETS = "file:///android_asset/";

    /** A link to a section of this app: andromo://ClassName or andromo:ClassName. */
    public static boolean isAndromoUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** The uri as a person reads it, escapes decoded. */
    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The tel: uri with only the dialable characters of its number. */
    public static Uri normalizePhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** True for a page of the app's own assets. */
    public static boolean isLocalUri(Uri uri) {
        return uri.toString().startsWith(ASSETS);
    }

    /** An asset page's address without the assets prefix; any other text as it is. */
    public static String formatForDisplay(String s) {
        return s.startsWith(ASSETS) ? s.substring(ASSETS.length()) : s;
    }
}
