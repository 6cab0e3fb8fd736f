package wsmr.notredame.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web page section: bundled page, links handed to other apps, errors, history. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Base URL of the section's bundled pages; the default page and any named page are resolved
     * under it.
     */
    private static final String PAGE = "file:///android_asset/Html140169/";

    @Before
    public void setUp() {
        Device.boot();
    }

    private static Html140169 open(Intent intent) {
        return (Html140169) Device.open(intent);
    }

    private static Intent section() {
        return new Intent(Device.app(), Html140169.class);
    }

    private static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.webView1);
    }

    private static WebViewClient client(WebView w) {
        // The client the activity installed, so tests can call its callbacks without a real page
        // load.
        return shadowOf(w).getWebViewClient();
    }

    private static Intent started() {
        // Pops the next activity intent the app started, or null when none was started.
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    /** The scheme and the decoded rest of the started intent's data. */
    private static String data(Intent i) {
        // Compares the decoded scheme-specific part, so links are checked in readable form.
        return i.getData().getScheme() + ":" + i.getData().getSchemeSpecificPart();
    }

    /** From now on only intents that some installed activity handles can be started. */
    private static void strict() {
        // Robolectric then makes `startActivity` throw ActivityNotFoundException for unresolved
        // intents, which the app turns into a toast.
        shadowOf(Device.app()).checkActivities(true);
    }

    /** Installs an app that views http links, of the given type or untyped when type is null. */
    private static void install(String name, String type) {
        ComponentName c = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        try {
            if (type != null) {
                f.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The mime type is fixed by the test, so a malformed one is a test error and is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void opensBundledPageOrTheNamedPage() throws Exception {
        Html140169 a = open(section());
        assertEquals(PAGE + "index.html", shadowOf(web(a)).getLastLoadedUrl());
        // Opening the asset throws if the file is missing, so the test also proves the loaded page
        // exists.
        a.getAssets().open("Html140169/index.html").close();
        // The named page has a leading slash, yet the loaded URL has none doubled after PAGE's
        // trailing slash.
        a = open(section().putExtra("wsmr.notredame.book.NAVIGATION_PAGE", "/index2.html"));
        assertEquals(PAGE + "index2.html", shadowOf(web(a)).getLastLoadedUrl());
        a.getAssets().open("Html140169/index2.html").close();
    }

    @Test
    public void appSchemeLinksOpenOtherAppsOrToastWhenNoneAnswers() {
        Html140169 a = open(section());
        WebView w = web(a);
        String[] links = { "tel:+1 (555) 555-0100", "mailto:info@example.com", "geo:0,0?q=Paris",
                "market://details?id=com.example", "vnd.youtube:abc123" };
        // Expected toast per link, matched to `links` by index.
        int[] toasts = { R.string.dialer_not_available, R.string.no_email_clients_configured,
                R.string.no_app_found_to_open_map_location, R.string.no_app_found_to_open_market_link,
                R.string.no_app_found_to_open_url };
        for (int i = 0; i < links.length; i++) {
            assertTrue(client(w).shouldOverrideUrlLoading(w, links[i]));
            Intent it = started();
            assertEquals(i == 0 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, it.getAction());
            // Phone links are dialled rather than viewed, and the number arrives with spaces and
            // brackets removed, "+1 (555) 555-0100" becoming "+15555550100"; the other links are
            // passed through unchanged.
            assertEquals(i == 0 ? "tel:+15555550100" : links[i], data(it));
        }
        strict();
        for (int i = 0; i < links.length; i++) {
            assertTrue(client(w).shouldOverrideUrlLoading(w, links[i]));
            assertNull(started());
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Handled links never navigate the page, which stays on the start page.
        assertEquals(PAGE + "index.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void smsLinksOpenMessaging() {
        Html140169 a = open(section());
        WebView w = web(a);
        for (String link : new String[] { "sms:5550100?body=hi", "smsto:5550100" }) {
            assertTrue(client(w).shouldOverrideUrlLoading(w, link));
            Intent it = started();
            assertEquals(Intent.ACTION_SENDTO, it.getAction());
            // Both sms forms keep the whole link, body query included, as the intent data.
            assertEquals(link, it.getDataString());
        }
        strict();
        assertTrue(client(w).shouldOverrideUrlLoading(w, "smsto:5550100"));
        assertNull(started());
        assertEquals(a.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void andromoLinksOpenTheSectionTheyName() {
        Html140169 a = open(section());
        WebView w = web(a);
        assertTrue(client(w).shouldOverrideUrlLoading(w, "andromo://Podcast36855"));
        assertEquals(Podcast36855.class.getName(), started().getComponent().getClassName());
        assertTrue(client(w).shouldOverrideUrlLoading(w, "andromo:Market312501"));
        // A Market section name opens the store page of this app's own package.
        assertEquals("market://details?id=wsmr.notredame.book", started().getDataString());
        assertTrue(client(w).shouldOverrideUrlLoading(w, "andromo://Nowhere"));
        assertNull(started());
        // An unknown section name starts nothing and reports the full link in a toast.
        assertEquals("Failed to open andromo://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ordinaryLinksLoadInPlace() {
        WebView w = web(open(section()));
        // Returning false leaves http and bundled file links to the WebView itself, with no intent
        // and no toast.
        assertFalse(client(w).shouldOverrideUrlLoading(w, "http://127.0.0.1/page.html"));
        assertFalse(client(w).shouldOverrideUrlLoading(w, PAGE + "index2.html"));
        assertNull(started());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void mainPageErrorBlanksItAndRetryReloads() {
        WebView w = web(open(section()));
        String url = "http://127.0.0.1:9/news.html";
        client(w).onPageStarted(w, url, null);
        // An error for a sub-resource (here an image) of the current page is ignored: no dialog.
        client(w).onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1:9/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the URL passed to `onPageStarted` replaces the page with about:blank.
        client(w).onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
        client(w).onPageStarted(w, "about:blank", null);
        // The retry dialog appears once the blank page starts; its positive button reloads the
        // failed URL.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPageWithProgress() {
        Html140169 a = open(section());
        WebView w = web(a);
        assertNotNull(a.refreshMenuItem);
        client(w).onPageStarted(w, PAGE + "index2.html", null);
        // While a page loads, the refresh item carries an action view as a progress indicator,
        // which is removed when the page finishes.
        assertNotNull(MenuItemCompat.getActionView(a.refreshMenuItem));
        client(w).onPageFinished(w, PAGE + "index2.html");
        assertNull(MenuItemCompat.getActionView(a.refreshMenuItem));
        // The shadow's `loadUrl` bypasses the client, so the refresh below must reload the page
        // the client last saw, not the blank one.
        w.loadUrl("about:blank");
        assertTrue(a.onOptionsItemSelected(a.refreshMenuItem));
        assertEquals(PAGE + "index2.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughPageHistoryFirst() {
        Html140169 a = open(section());
        WebView w = web(a);
        shadowOf(w).pushEntryToHistory(PAGE + "index.html");
        shadowOf(w).pushEntryToHistory(PAGE + "index2.html");
        back(a);
        assertEquals(PAGE + "index.html", w.getUrl());
        assertFalse(a.isFinishing());
        back(a);
        // The second back finds no history left, so `goBack` is not called again and the activity
        // finishes instead.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    private static void back(Activity a) {
        // Sends a full key press, down then up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadOpensAViewerForItsTypeOrTheBrowser() {
        WebView w = web(open(section()));
        strict();
        install("viewer", "application/pdf");
        install("browser", null);
        // The arguments are URL, user agent, content disposition, mime type and length.
        shadowOf(w).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "ua", "", "application/pdf", 10);
        Intent it = started();
        assertEquals("application/pdf", it.getType());
        assertEquals("http://127.0.0.1/a.pdf", it.getDataString());
        shadowOf(w).getDownloadListener().onDownloadStart("http://127.0.0.1/b.bin", "ua", "", "application/x-bin", 10);
        it = started();
        // No installed app views application/x-bin, so the fallback is an untyped VIEW intent,
        // which only the untyped browser answers.
        assertNull(it.getType());
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("http://127.0.0.1/b.bin", it.getDataString());
    }

    @Test
    public void geolocationPromptsAreDenied() {
        WebView w = web(open(section()));
        List<Object> answer = new ArrayList<>();
        shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> answer.addAll(Arrays.asList(origin, allow, retain)));
        // The origin is echoed back with allow and retain both false.
        assertEquals(Arrays.asList("http://127.0.0.1", false, false), answer);
    }
}
