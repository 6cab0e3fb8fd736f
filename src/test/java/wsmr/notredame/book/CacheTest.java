/*
 * Drives the podcast list and episode screens under Robolectric against a loopback HttpServer that
 * serves one WAV body for every path, except a 404 for missing.wav and an HTML type for page.wav.
 * Each body goes out in two halves; when the gate latch is set, the server thread stops between
 * them, holding a download mid-way so tests can see queued, partial and cancelled states before
 * counting the gate down. Helpers save a playlist through the playlist manager, open the list,
 * reach rows, episode screens and context menus, and read the player's source by reflection.
 */
package wsmr.notredame.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Downloads into the audio cache, their states on the screens, deletes, saved caches and positions. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The file name of the app's own cache map, the same one SetRingtoneService reads cached
     * copies from.
     */
    private static final String CACHE = "audio_cache.dat";
    /** An 8 s WAV: 8000 bytes a second. */
    private final byte[] wav = ByteBuffer.allocate(64044).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46464952).putInt(64036)
            .putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
            .putInt(8000).putShort((short) 1).putShort((short) 8).putInt(0x61746164).putInt(64000).array();
    /**
     * Bound to port 0 on loopback, so each run gets a free port, which uri() reads back.
     */
    private HttpServer server;
    /** When set, the server sends half of each body and waits for it to open. */
    private volatile CountDownLatch gate;
    /**
     * Set by a server thread once it has sent half a body and is waiting on the gate; volatile so
     * the polling test thread sees it.
     */
    private volatile boolean stalled;
    /**
     * asked counts every request and served only those that sent their whole body; the restart
     * test waits for asked to reach 2, the request made anew after the restart, and for served to
     * reach 2 once the gate opens.
     */
    private final AtomicInteger asked = new AtomicInteger(), served = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Device.boot();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets each cache name the tests use to a null map before every test, as the restart
        // test does later when it stands in for a new process.
        for (String name : new String[] { CACHE, "other_cache.dat", "Podcast36855_cache.dat" }) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // A backlog of 0 takes the system default; the cached pool lets one request wait on the
        // gate while others are still served.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            asked.incrementAndGet();
            // A 404 with length -1 sends no body; the error test expects it to surface as "Error:
            // HTTP 404 Not Found".
            if (path.endsWith("missing.wav")) {
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            // page.wav is labelled as HTML so the app refuses it by content type; every other file
            // is labelled audio/wav.
            x.getResponseHeaders().set("Content-Type", path.endsWith("page.wav") ? "text/html; charset=UTF-8" : "audio/wav");
            // The full length is announced up front, so a held download already knows its total
            // and can show progress strictly between 0 and the max.
            x.sendResponseHeaders(200, wav.length);
            try (OutputStream out = x.getResponseBody()) {
                // The first half, 32022 of the 64044 bytes, is flushed before any wait so the
                // client sees partial progress.
                out.write(wav, 0, wav.length / 2);
                out.flush();
                // Read once into a local, so this request keeps the gate it saw even if a test
                // replaces the field meanwhile.
                CountDownLatch g = gate;
                if (g != null) {
                    stalled = true;
                    // Blocks this server thread until the gate is counted down by a test or by
                    // tearDown.
                    g.await();
                }
                // The remaining 64044 - 32022 = 32022 bytes complete the body.
                out.write(wav, wav.length / 2, wav.length - wav.length / 2);
                served.incrementAndGet();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any server thread still held at the gate before the server stops.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    private String uri(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    /** Saves a playlist of the server's files as the app saves one, and opens the list, which loads it. */
    private Activity list(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Device.app());
        builder.playlistId = "wsmr.notredame.book.Podcast36855_Episode";
        builder.folder = "Podcast36855/podcast_playlist_957738_137436_36855";
        builder.items = new ArrayList<AudioItem>();
        for (String file : files) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = uri(file);
            item.title = file;
            item.type = AudioItem.AudioItemType.REMOTE;
            AudioItem built = item.build();
            built.duration = 60;
            builder.items.add(built);
        }
        // The pending playlist is set before the SAVE intent starts the manager, which saves it
        // under the FILENAME extra.
        Podcast36855_PlaylistManager.setPendingPlaylist(builder.build());
        Device.app().startService(new Intent("wsmr.notredame.book.Podcast36855.PlaylistManager.action.SAVE", null,
                Device.app(), Podcast36855_PlaylistManager.class)
                .putExtra("wsmr.notredame.book.PlaylistManager.extra.FILENAME", "Podcast36855_playlist.json"));
        // Opening the list before the save has finished could load no playlist or an older one.
        Device.until(() -> Podcast36855_PlaylistManager.getStatus(Device.app()) == PlaylistStatus.SAVED, 10000);
        return openList(files.length);
    }

    private static Activity openList(int rows) {
        Activity list = Device.open(new Intent(Device.app(), Podcast36855.class));
        // Waits for the last row's view holder, which exists only once the RecyclerView has laid
        // it out, and for the cache service the tests query through cache().
        Device.until(() -> row(list, rows - 1) != null && Device.service(AudioCacheService.class) != null, 10000);
        return list;
    }

    private static View row(Activity list, int position) {
        // Null when the position has no view holder yet, as before layout.
        RecyclerView.ViewHolder holder = ((RecyclerView) list.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String label(Activity list, int position) {
        View row = row(list, position);
        // Empty rather than null, so conditions such as label(list, 0).equals("Downloaded") can be
        // polled before the row exists.
        return row == null ? "" : ((TextView) row.findViewById(R.id.status_text)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Activity episode(Activity list, int position) {
        row(list, position).performClick();
        return Device.follow();
    }

    /** Long-press menu of a row: picks the item with that title. */
    private static void choose(Activity list, int position, int title) {
        // The row builds the menu itself, as a long press would, so the test sees the same entries
        // a user would.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by the visible title, since the caller names the entry by its string
            // resource.
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no " + list.getString(title) + " in the menu");
    }

    /** Every text the view shows from now on. */
    private static List<String> record(TextView view) {
        List<String> seen = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Records after every edit, so short-lived texts such as Queued are kept even when
                // the view moves on before the test polls.
                seen.add(s.toString());
            }
        });
        return seen;
    }

    private static AudioCacheService cache() {
        return Device.service(AudioCacheService.class);
    }

    /** The data source of the player while it plays, else null. */
    private static String playing() {
        AudioService audio = Device.service(AudioService.class);
        // The player field is read by reflection; no service or no player counts as not playing.
        MediaPlayer player = audio == null ? null : ReflectionHelpers.getField(audio, "player");
        // The shadow keeps the data source the player was given, and its dataSource field is the
        // path or uri text the tests compare.
        return player == null || !player.isPlaying() ? null : ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    private static AudioCacheMap read(File file) {
        // A file that cannot be loaded, or does not exist yet, reads as EMPTY, so polled
        // conditions can call this at any time.
        try {
            return AudioCacheMap.load(file);
        } catch (Exception e) {
            return AudioCacheMap.EMPTY;
        }
    }

    @Test
    public void downloadFromTheEpisodeMenuThenPlayTheCachedCopy() throws Exception {
        // Holds the download at half its body so the partial state can be inspected.
        gate = new CountDownLatch(1);
        Activity episode = episode(list("ep.wav"), 0);
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        // Recording starts before the download is asked for, so the Queued and Downloading texts
        // are caught.
        List<String> seen = record(status);
        shadowOf(episode).clickMenuItem(R.id.download);
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        Device.until(() -> stalled && bar.getVisibility() == View.VISIBLE, 10000);
        // Half of the announced length has arrived, so the bar must sit strictly between 0 and its
        // max.
        assertTrue(bar.getProgress() + " of " + bar.getMax(), bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        Notification note = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The download notification must show the same in-between progress.
        int done = note.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(done > 0 && done < note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        gate.countDown();
        Device.until(() -> status.getText().toString().equals("Downloaded"), 10000);
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        int queued = seen.indexOf("Queued"), downloading = seen.indexOf("Downloading");
        // indexOf gives -1 for a text never shown, so a missing state fails this ordering check.
        assertTrue(seen.toString(), queued >= 0 && queued < downloading && downloading < seen.indexOf("Downloaded"));
        assertEquals(View.GONE, bar.getVisibility());
        File file = new File(cache().getCachePath(uri("ep.wav")));
        // The copy must sit directly in the folder that the EMPTY map reports as the cache folder.
        assertEquals(new File(AudioCacheMap.EMPTY.getCacheFolder()), file.getParentFile());
        // Byte-for-byte equal to the served body, so both halves were written.
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));

        episode.findViewById(R.id.play).performClick();
        // Playback must use the cached file path, not the server uri.
        Device.until(() -> file.getPath().equals(playing()), 10000);
    }

    @Test
    public void downloadsFromTheListMenuQueueAndShowTheirStateInTheRows() {
        gate = new CountDownLatch(1);
        Activity list = list("a.wav", "b.wav");
        choose(list, 0, R.string.audio_context_menu_download);
        choose(list, 1, R.string.audio_context_menu_download);
        // With the first download held at the gate, the second stays Queued rather than starting
        // alongside it.
        Device.until(() -> label(list, 0).equals("Downloading") && label(list, 1).equals("Queued"), 10000);
        gate.countDown();
        Device.until(() -> label(list, 0).equals("Downloaded") && label(list, 1).equals("Downloaded"), 10000);
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeWhenTheDownloadEnds() {
        gate = new CountDownLatch(1);
        Activity list = list("ep.wav");
        choose(list, 0, R.string.audio_context_menu_download_and_play);
        Device.until(() -> stalled, 10000);
        // After pending work has run while the body is held, nothing may play yet.
        Device.settle();
        assertNull(playing());
        gate.countDown();
        // Play starts only when the download ends, and from the cached path.
        Device.until(() -> cache().getCachePath(uri("ep.wav")).equals(playing()), 10000);
    }

    @Test
    public void cancelStopsARunningDownload() {
        gate = new CountDownLatch(1);
        Activity episode = episode(list("ep.wav"), 0);
        shadowOf(episode).clickMenuItem(R.id.download);
        Device.until(() -> stalled && episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE, 10000);
        // The cancel is sent while the server holds the body; the gate opens afterwards so the
        // server thread can finish.
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Device.settle();
        gate.countDown();
        Device.until(() -> text(episode, R.id.status_text).equals("Download cancelled"), 10000);
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(uri("ep.wav")));
        // No partial file is left behind by a cancelled download.
        assertFalse(new File(cache().getCachePath(uri("ep.wav"))).exists());
        // The cancel stops only the downloads asked for before it.
        shadowOf(episode).clickMenuItem(R.id.download);
        Device.until(() -> text(episode, R.id.status_text).equals("Downloaded"), 10000);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithTheirMessage() {
        Activity list = list("page.wav", "missing.wav");
        // Kept so each episode screen can be closed back to the list before the next one opens.
        ActivityController<? extends Activity> listScreen = Device.current;
        // The messages follow the order of the files: page.wav is refused by type, missing.wav by
        // status.
        String[] messages = { "Error: Unacceptable content type text/html", "Error: HTTP 404 Not Found" };
        for (int i = 0; i < 2; i++) {
            Activity episode = episode(list, i);
            shadowOf(episode).clickMenuItem(R.id.download);
            // Waits for any error text, then lets pending work settle before comparing the exact
            // message, so a later text would show up.
            Device.until(() -> text(episode, R.id.status_text).startsWith("Error: "), 10000);
            Device.settle();
            assertEquals(messages[i], text(episode, R.id.status_text));
            String uri = uri(i == 0 ? "page.wav" : "missing.wav");
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getStatus(uri));
            // A failed download leaves no file at its cache path.
            assertFalse(new File(cache().getCachePath(uri)).exists());
            Device.close(listScreen);
        }
        // Without storage no download starts, and no download notification stays behind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(episode(list, 0)).clickMenuItem(R.id.download);
        Device.settle();
        // No notification may remain when the download never started.
        assertNull(shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheStatus() {
        Activity list = list("ep.wav");
        choose(list, 0, R.string.audio_context_menu_download);
        Device.until(() -> label(list, 0).equals("Downloaded"), 10000);
        File file = new File(cache().getCachePath(uri("ep.wav")));
        assertTrue(file.exists());
        choose(list, 0, R.string.audio_context_menu_delete);
        // The toast confirms the delete before the file and the cache entry are checked.
        Device.until(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri("ep.wav")));
        // The row falls back to Ready once the cached copy is gone.
        Device.until(() -> label(list, 0).equals("Ready"), 10000);
    }

    @Test
    public void cacheSurvivesARestartWithTheOlderCacheMergedIn() throws Exception {
        String a = uri("a.wav"), b = uri("b.wav");
        // Builds an older cache by hand: a.wav cached and downloaded with its file on disk, and
        // b.wav with only a progress of 7000.
        AudioCacheMap older = new AudioCacheMap(null);
        File copy = new File(older.createCachePath(a));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), wav);
        older.setCachePath(a, copy.getPath());
        older.setDownloaded(a, true);
        older.setStatus(a, CacheItem.CacheStatus.DOWNLOADED);
        older.setProgress(b, 7000);
        // Saved under the podcast's own cache name; the wait below expects that file to be gone
        // once the list is open, with a.wav showing Downloaded.
        File olderFile = Device.app().getFileStreamPath("Podcast36855_cache.dat");
        AudioCacheMap.save(older, olderFile);
        AtomicBoolean saved = new AtomicBoolean();
        IntentFilter filter = new IntentFilter("wsmr.notredame.book.AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Set from each SAVED broadcast, so only one naming audio_cache.dat leaves it
                // true.
                saved.set(CACHE.equals(intent.getStringExtra("wsmr.notredame.book.extra.FILENAME")));
            }
        }, filter);
        // Runs once, when a saver has written its file and before the cache service hears of it.
        AtomicReference<Runnable> whileSaving = new AtomicReference<>();
        IntentFilter saverDone = new IntentFilter("wsmr.notredame.book.AudioCacheSaver.broadcast.SAVED");
        saverDone.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getAndSet(null) runs the change at most once and shows the test that it has run.
                Runnable change = whileSaving.getAndSet(null);
                if (change != null) {
                    change.run();
                }
            }
        }, saverDone);

        gate = new CountDownLatch(1);
        Activity list = list("a.wav", "b.wav");
        Device.until(() -> !olderFile.exists() && label(list, 0).equals("Downloaded"), 10000);
        choose(list, 1, R.string.audio_context_menu_download);
        Device.until(() -> label(list, 1).equals("Downloading"), 10000);
        // No save of audio_cache.dat may have been broadcast while the screen is still open.
        assertFalse(saved.get());
        Device.close(null);
        Device.until(saved::get, 10000);
        AudioCacheMap written = read(Device.app().getFileStreamPath(CACHE));
        assertTrue(written.isCached(a));
        // The progress of 7000 taken from the older cache survives the save.
        assertEquals(7000, written.getProgress(b));
        // A download cut short by the end of the process is queued again when read.
        assertEquals(CacheItem.CacheStatus.QUEUED, written.getStatus(b));

        // The process ends: its services stop and its static registry goes.
        Device.app().stopService(new Intent(Device.app(), AudioCacheService.class));
        Device.app().stopService(new Intent(Device.app(), FileDownloader.class));
        Device.until(() -> cache() == null, 10000);
        // Re-registering a null map stands for the static registry lost with the process.
        AudioCacheService.registerCacheMap(CACHE, null);
        Activity again = openList(2);
        // asked reaching 2 shows that b.wav was requested again after the restart.
        Device.until(() -> label(again, 0).equals("Downloaded") && asked.get() == 2, 10000);
        Activity episode = episode(again, 1);
        // The saved progress of 7000 ms shows as 0:07, since formatPosition turns 7000 into 7 s,
        // that is 0 minutes and 07 seconds.
        assertEquals("0:07", text(episode, R.id.time_current));
        assertEquals(7000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        gate.countDown();
        // Both requests for b.wav, the cut one and the new one, send their whole body once the
        // gate opens.
        Device.until(() -> served.get() == 2 && cache().isCached(b), 10000);
        Device.settle();

        // A change made while a save runs is written by the next save.
        cache().setStatus(a, CacheItem.CacheStatus.PAUSED);
        // Spins until the millisecond clock moves on, so the change is made at a later millisecond
        // than the save now running.
        whileSaving.set(() -> {
            long now = System.currentTimeMillis();
            while (System.currentTimeMillis() == now) {
                Thread.onSpinWait();
            }
            cache().setStatus(a, CacheItem.CacheStatus.STOPPED);
        });
        // The first save runs the change in its middle; the second must then write the STOPPED
        // status the first missed.
        AudioCacheService.requestSave(Device.app(), cache());
        Device.until(() -> whileSaving.get() == null, 10000);
        Device.settle();
        AudioCacheService.requestSave(Device.app(), cache());
        Device.until(() -> read(Device.app().getFileStreamPath(CACHE)).getStatus(a) == CacheItem.CacheStatus.STOPPED, 10000);
    }

    @Test
    public void downloadEndingAfterTheCacheChangedIsRecordedInItsOwnCache() {
        gate = new CountDownLatch(1);
        Activity episode = episode(list("ep.wav"), 0);
        String uri = uri("ep.wav");
        shadowOf(episode).clickMenuItem(R.id.download);
        Device.until(() -> stalled, 10000);
        // Selects another cache file while ep.wav is held mid-download.
        cache().selectFile("other_cache.dat");
        Device.settle();
        gate.countDown();
        File own = Device.app().getFileStreamPath(CACHE);
        // The finished download is recorded in audio_cache.dat, the map it started in, not in the
        // one now selected.
        Device.until(() -> read(own).isCached(uri), 10000);
        assertTrue(new File(read(own).getCachePath(uri)).exists());
        assertTrue(AudioCacheService.getCacheMap(CACHE).isCached(uri));
        assertFalse(cache().isCached(uri));
        Device.until(() -> text(episode, R.id.status_text).equals("Downloaded"), 10000);
    }

    @Test
    public void positionsComeBackWhenTheEpisodeIsShownAgain() {
        Activity list = list("a.wav", "b.wav");
        ActivityController<? extends Activity> listScreen = Device.current;
        Activity a = episode(list, 0);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        for (int i = 0; i < 2; i++) {
            // Two D-pad presses take the bar to 0:06, so each press moves it 3 s here.
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("0:06", text(a, R.id.time_current));
        Device.close(listScreen);

        Activity b = episode(list, 1);
        b.findViewById(R.id.play).performClick();
        Device.until(() -> uri("b.wav").equals(playing()), 10000);
        // 3000 ms of play leaves b.wav at 0:03, which is checked when its screen opens again.
        Device.advance(3000);
        Device.close(listScreen);

        Activity a2 = episode(list, 0);
        assertEquals("0:06", text(a2, R.id.time_current));
        // a.wav keeps the 6000 ms it was moved to, though b.wav played in between.
        assertEquals(6000, ((SeekBar) a2.findViewById(R.id.seekbar)).getProgress());
        a2.findViewById(R.id.play).performClick();
        Device.until(() -> uri("a.wav").equals(playing()), 10000);
        Device.close(listScreen);

        Activity b2 = episode(list, 1);
        // Playing a.wav afterwards does not change the position kept for b.wav.
        assertEquals("0:03", text(b2, R.id.time_current));
    }
}
