/*
 * Tests two side features against real local servers and the Device shadow. MetadataTask is run
 * against a throwaway HTTP server on the loopback address, or against a port with nothing
 * listening, and the TrackInfo it hands back is checked. SetRingtoneService is started with an
 * episode of the bundled playlist, and the action it broadcasts locally is captured. For a real
 * episode, the sound the ringtone setting points at is checked against the asset's bytes; for a
 * missing one, the ringtones folder must stay empty. Each test starts from Device.boot, which
 * clears services and broadcast receivers left by earlier tests.
 */
package wsmr.notredame.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Track info from a live stream's status page, and setting an episode as the ringtone. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * Every extra key and broadcast action of SetRingtoneService is this prefix plus a short name,
     * so the test builds them the same way.
     */
    private static final String PREFIX = "wsmr.notredame.book.SetRingtoneService.";

    @Before
    public void setUp() {
        Device.boot();
    }

    /** Runs a MetadataTask on the stream uri as the list screen does; the info it hands on the main thread. */
    private static TrackInfo fetch(String streamUri) {
        // Filled by the callback once the task delivers; Device.until polls it while it idles the
        // main looper.
        AtomicReference<TrackInfo> got = new AtomicReference<>();
        new MetadataTask(info -> {
            // The callback must run on the main looper, so a result handed over from the
            // background thread fails here.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.set(info);
        }).execute(new String[] { streamUri });
        // Twenty seconds, because the task does real socket I/O on the loopback interface, which
        // may be slow on a loaded build machine.
        Device.until(() -> got.get() != null, 20000);
        return got.get();
    }

    /** The info for a stream whose server on 127.0.0.1 has a status page with the body given. */
    private static TrackInfo status(String body) throws Exception {
        // Port 0 lets the OS pick a free port, so parallel runs do not collide; the chosen port is
        // read back for the stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while the task is given a /stream URI, so a result depends on
        // the task deriving the status page from the stream's host and port.
        server.createContext("/7.html", x -> {
            byte[] page = ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
            x.sendResponseHeaders(200, page.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            // The stream URI is built from the port the OS assigned; its path is never served.
            return fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        } finally {
            // Stopped in finally, so the port is released even when the fetch times out with an
            // AssertionError.
            server.stop(0);
        }
    }

    @Test
    public void statusPageGivesTrackInfo() throws Exception {
        // Seven comma-separated fields; the title keeps its own comma, so only the first six
        // commas may split fields: 12 current, 1 status, 40 peak, 500 max, 9 unique, 128 bitrate,
        // then the whole title.
        TrackInfo info = status("12,1,40,500,9,128,Bells, Op. 3 - Live");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Bells, Op. 3 - Live", info.getSongTitle());
    }

    @Test
    public void malformedOrUnreachableStatusPageGivesEmpty() throws Exception {
        // assertSame, not assertEquals: every failure must give back the one shared empty
        // instance; here a non-numeric status field.
        assertSame(TrackInfo.empty(), status("12,one,40,500,9,128,Song"));
        // Too few fields is a failure, not a partial result.
        assertSame(TrackInfo.empty(), status("12,1,40"));
        int closed;
        // Opening and at once closing a socket on port 0 yields a port that nothing is listening
        // on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertSame(TrackInfo.empty(), fetch("http://127.0.0.1:" + closed + "/stream"));
    }

    /** Starts SetRingtoneService for the item as the list screen does; the action it broadcasts. */
    private static String setRingtone(Playlist playlist, AudioItem item) {
        AtomicReference<String> action = new AtomicReference<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast whose intent carries the default category still matches, because a filter
        // must list every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.set(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(Device.app(), SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Goes through Device's startService, which posts onStartCommand to the main looper, so
        // nothing runs until Device.until idles it.
        Device.app().startService(intent);
        Device.until(() -> action.get() != null, 10000);
        return action.get();
    }

    private static Playlist bundled() {
        // Shared storage must read as mounted, or the service has nowhere to write the ringtone
        // copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity list = Device.open(new Intent(Device.app(), Podcast36855.class));
        // The list screen loads its playlist after it is shown, so the test waits for its private
        // field to be set before reading it.
        Device.until(() -> ReflectionHelpers.getField(list, "playlist") != null, 5000);
        return ReflectionHelpers.getField(list, "playlist");
    }

    @Test
    public void embeddedEpisodeBecomesRingtone() throws Exception {
        Playlist playlist = bundled();
        // Index 1 is the bundled episode that the next assertion proves is embedded in the assets.
        AudioItem item = playlist.getItem(1);
        assertTrue(item.isEmbedded());
        assertEquals(PREFIX + "RINGTONE_SET", setRingtone(playlist, item));
        // The uri that the ringtone setting now points at; it is resolved to a row of the content
        // resolver to find the copied file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = Device.app().getAssets().open(playlist.folder + "/" + item.uri);
                Cursor row = Device.app().getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The copy must sit directly in the shared ringtones folder, and its bytes must equal
            // the asset at folder/uri.
            assertEquals(ringtones(), copy.getParentFile());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    /** The ringtones folder of shared storage. */
    private static File ringtones() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void missingEpisodeFileBroadcastsError() {
        Playlist playlist = bundled();
        AudioItem.AudioItemBuilder missing = new AudioItem.AudioItemBuilder();
        // A file name absent from the assets, so opening the embedded source fails inside the
        // service.
        missing.file = "episode9.wav";
        missing.title = "Missing";
        missing.type = AudioItem.AudioItemType.EMBEDDED;
        assertEquals(PREFIX + "ERROR", setRingtone(playlist, missing.build()));
        // list() gives null when the folder was never created, so either null or empty shows no
        // partial copy was left behind.
        assertTrue(ringtones().list() == null || ringtones().list().length == 0);
    }
}
