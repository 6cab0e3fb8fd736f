/*
 * Tests the launcher screen and navigation between screens through the Device shadow.
 * Device.launch runs the manifest's launcher activity; rows are clicked through its ListView, and
 * each activity the app starts is read back from the shadow application, either run with
 * Device.follow or only inspected. The store tests control which activities resolve, so the
 * fallback to the web store can be seen. Up navigation is checked by whether an activity was
 * started and whether the screen is finishing.
 */
package wsmr.notredame.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's sections, opening them, the store link and Up navigation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void setUp() {
        Device.boot();
    }

    /** Taps the launcher's row as a user would. */
    private static void pick(Activity launcher, int position) {
        // The launcher's layout has the ListView as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // getChildAt(position) takes the on-screen row, which matches the adapter position only
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void launcherShowsTheSections() {
        String text = Device.screen(Device.launch().getWindow().getDecorView());
        // Device.screen joins visible texts with newlines, so this also checks the three sections'
        // order.
        assertTrue(text, text.contains("Podcast\nWeb Page\nRate this app\n"));
    }

    @Test
    public void pickingPodcastAndWebPageOpensThem() {
        Activity launcher = Device.launch();
        pick(launcher, 0);
        // follow consumes the started intent, so the next pick's follow sees only the web page's
        // intent; the launcher stays usable though open paused and stopped it.
        assertTrue(Device.follow() instanceof Podcast36855);
        pick(launcher, 1);
        assertTrue(Device.follow() instanceof Html140169);
    }

    @Test
    public void pickingRateSendsTheStoreLink() {
        pick(Device.launch(), 2);
        Intent sent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("market://details?id=wsmr.notredame.book"), sent.getData());
    }

    @Test
    public void withoutAStoreAppTheWebStoreOpens() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=wsmr.notredame.book"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that no activity resolves throws; only the
        // web store intent resolves to the fake browser, so the app must fall back to it.
        shadowOf(Device.app()).checkActivities(true);
        pick(Device.launch(), 2);
        Intent sent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(web.getData(), sent.getData());
    }

    @Test
    public void upFromTheListReturnsToTheLauncher() {
        Activity list = Device.open(new Intent(Device.app(), Podcast36855.class));
        shadowOf(list).clickMenuItem(android.R.id.home);
        Intent sent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        // Up from the list starts the launcher and finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void upFromTheEpisodeReturnsToTheList() {
        Activity list = Device.open(new Intent(Device.app(), Podcast36855.class));
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Device.follow consumes the episode's intent, so the later null check sees only what Up
        // started.
        Activity episode = Device.follow();
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        // Up from the episode only finishes it: no new activity is started, so the list under it
        // comes back.
        assertEquals(null, shadowOf(Device.app()).getNextStartedActivity());
    }
}
