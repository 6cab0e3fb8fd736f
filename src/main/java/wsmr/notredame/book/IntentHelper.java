package wsmr.notredame.book;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Opens app sections, browsers and store links. This build targets Google Play. */
public class IntentHelper {
    /**
     * Opens the section that the uri names by its simple class name, as andromo://Podcast36855 or
     * andromo:Podcast36855. False when the name is none of R.array.activity_000_classes.
     */
    public static boolean openAndromoUri(Activity activity, Uri uri) {
        String name = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
        if (!Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(name)) {
            return false;
        }
        MainActivity.openSection(activity, name);
        return true;
    }

    /** Throws ActivityNotFoundException when no app views the url. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(view(url));
    }

    /** The messaging intent for an sms: or smsto: link; ACTION_SENDTO takes either scheme as it is. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Views uri, or fallbackUri when no app views uri. */
    public static void openWithFallback(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(view(uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(view(fallbackUri));
        }
    }

    public static boolean isAmazonBuild() {
        return false;
    }

    public static boolean isAlternativeStoreBuild() {
        return false;
    }

    /** The app id of a store link such as details?id=com.example, or "" when it has none. */
    public static String getAmazonPackageName(String link) {
        String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The link in the alternative store: none is set up for this build, so "". */
    public static String getAlternativeStoreLink(Context context, String link) {
        return "";
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
