/*
 * Checks the episode list screen against the bundled episodes and against a playlist file that the
 * playlist manager service saves. Most tests first write that file through `save`, then open the
 * list. They then poll the screen or the file until the expected titles appear, because loading
 * and saving are asynchronous. Other tests cover opening an episode, keeping the scroll position,
 * prev/next highlighting and the error broadcast for an unreadable file. `boot` runs before each
 * test and prepares the emulated device.
 */
package wsmr.notredame.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode list: bundled and saved playlists, opening an episode, list position, prev/next. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist file in the app's private files directory; `save`, the list
     * screen and `unreadableSavedFileBroadcastsError` must all use the same name.
     */
    private static final String FILE = "Podcast36855_playlist.json";
    /**
     * Titles of the three bundled episodes in list order; index 1 is the row tapped in
     * `tapOpensEpisode`.
     */
    private static final String[] BUNDLED = { "Episode 1: Welcome", "Episode 2: The Cathedral", "Episode 3: The Bells" };

    @Before
    public void boot() {
        Device.boot();
    }

    private static Activity openList() {
        return Device.open(new Intent(Device.app(), Podcast36855.class));
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String shown(Activity activity) {
        return Device.screen(list(activity));
    }

    /** Saves a playlist of n episodes named "Saved i" through the manager, as the app does. */
    private static File save(int n) {
        // Each of the n items reuses the same audio file and differs only in title, so tests can
        // tell saved rows ("Saved 0", "Saved 1", ...) from bundled ones.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Device.app());
        builder.playlistId = "wsmr.notredame.book.Podcast36855_Episode";
        builder.folder = "Podcast36855/podcast_playlist_957738_137436_36855";
        builder.items = new ArrayList<AudioItem>();
        for (int i = 0; i < n; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = "episode1.wav";
            item.title = "Saved " + i;
            item.type = AudioItem.AudioItemType.EMBEDDED;
            builder.items.add(item.build());
        }
        // The playlist is handed to the manager before the SAVE intent starts it; the test then
        // waits for the SAVED status rather than the service call returning.
        Podcast36855_PlaylistManager.setPendingPlaylist(builder.build());
        Intent save = new Intent("wsmr.notredame.book.Podcast36855.PlaylistManager.action.SAVE", null,
                Device.app(), Podcast36855_PlaylistManager.class);
        Device.app().startService(save.putExtra("wsmr.notredame.book.PlaylistManager.extra.FILENAME", FILE));
        Device.until(() -> Podcast36855_PlaylistManager.getStatus(Device.app()) == PlaylistStatus.SAVED, 5000);
        // Resolves the same private path the service wrote, so callers can age the file or read it
        // back.
        return Device.app().getFileStreamPath(FILE);
    }

    @Test
    public void listShowsBundledEpisodes() {
        String text = shown(openList());
        for (String title : BUNDLED) {
            assertTrue(text, text.contains(title));
        }
    }

    @Test
    public void tapOpensEpisode() {
        Activity activity = openList();
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity episode = Device.follow();
        assertTrue(episode instanceof Podcast36855_Episode);
        String text = Device.screen(episode.getWindow().getDecorView());
        assertTrue(text, text.contains(BUNDLED[1]));
        // Row 1 is the second of three bundled episodes, so the episode screen shows "2 of 3".
        assertTrue(text, text.contains("2 of 3"));
    }

    @Test
    public void youngSavedPlaylistIsLoaded() {
        save(2);
        Activity activity = openList();
        Device.until(() -> shown(activity).contains("Saved 1"), 5000);
        // A freshly saved two-item file replaces the bundled list entirely, so no bundled title is
        // shown.
        assertFalse(shown(activity).contains(BUNDLED[0]));
    }

    @Test
    public void oldSavedPlaylistIsRebuiltAndSaved() throws Exception {
        File file = save(2);
        // 25 × 3600 × 1000 = 90,000,000 ms, so the file looks 25 hours old; the test expects such
        // a file to be discarded, the bundled list shown, and the file rewritten with it.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Activity activity = openList();
        Device.until(() -> shown(activity).contains(BUNDLED[2]), 5000);
        // Polls the file itself, since the rewrite happens after the screen updates; `read`
        // returns an empty array while the file is unreadable, so the condition stays false
        // instead of throwing.
        Device.until(() -> new String(read(file)).contains(BUNDLED[2]), 5000);
        assertFalse(shown(activity).contains("Saved 0"));
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        File file = save(2);
        Activity activity = openList();
        Device.until(() -> shown(activity).contains("Saved 1"), 5000);
        // Refresh replaces the young saved list with the bundled one and writes it back to the
        // same file.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Device.until(() -> shown(activity).contains(BUNDLED[0]), 5000);
        Device.until(() -> new String(read(file)).contains(BUNDLED[0]), 5000);
        assertFalse(shown(activity).contains("Saved 1"));
    }

    @Test
    public void listPositionIsKeptAcrossPause() {
        // Forty rows are more than fit on screen, so scrolling to row 20 moves the first visible
        // row past 0.
        save(40);
        Activity first = openList();
        Device.until(() -> list(first).getAdapter() != null && list(first).getAdapter().getItemCount() == 40, 5000);
        ((LinearLayoutManager) list(first).getLayoutManager()).scrollToPositionWithOffset(20, 0);
        Device.settle();
        // The first screen is closed before the second is opened, so the position can only come
        // from what was stored when it went away.
        Device.close(null);
        Activity second = openList();
        Device.until(() -> list(second).getAdapter() != null && list(second).getAdapter().getItemCount() == 40, 5000);
        Device.settle();
        LinearLayoutManager rows = (LinearLayoutManager) list(second).getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        // The restored view need not start exactly at row 20, only show it; the first check rules
        // out a reset to the top.
        assertTrue(rows.findFirstVisibleItemPosition() <= 20 && 20 <= rows.findLastVisibleItemPosition());
    }

    @Test
    public void prevNextMoveTheCurrentRowWhenTheServiceIsElsewhere() {
        // Binding with BIND_AUTO_CREATE creates the audio service so it can be given a playlist;
        // the empty callbacks are not used.
        Device.app().bindService(new Intent(Device.app(), AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Device.settle();
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(Device.app());
        other.playlistId = "another list";
        other.items = new ArrayList<AudioItem>();
        other.items.add(AudioItem.empty());
        // The service now plays a different one-item playlist, so prev/next on the list cannot
        // follow the service and must move the highlighted row on their own.
        Device.service(AudioService.class).setPlaylist(other.build());

        Activity activity = openList();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        Device.settle();
        // After two "next" clicks the activated row is 1.
        assertTrue(list(activity).findViewHolderForAdapterPosition(1).itemView.isActivated());
        activity.findViewById(R.id.prev).performClick();
        Device.settle();
        // One "prev" moves the highlight from row 1 back to row 0 and clears row 1.
        assertTrue(list(activity).findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertFalse(list(activity).findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void unreadableSavedFileBroadcastsError() throws Exception {
        try (FileOutputStream out = Device.app().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Plain text that the playlist loader cannot parse.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        AtomicReference<String> status = new AtomicReference<>();
        IntentFilter filter = new IntentFilter("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.ERROR");
        // With the default category added, the filter also matches an error broadcast that carries
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.set(intent.getStringExtra("wsmr.notredame.book.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        openList();
        Device.until(() -> status.get() != null, 5000);
        // The STATUS extra names the failure as a load error.
        assertEquals("ERROR_LOADING", status.get());
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
