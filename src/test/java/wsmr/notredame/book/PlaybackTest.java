/*
 * Tests playback through both the list screen and the episode screen, with AudioService created by
 * the Device shadow and MediaPlayer given durations from WAV headers. Tracks are either the
 * bundled playlist or a playlist saved first through the playlist manager, with local WAV files or
 * a WAV served over loopback HTTP. Actions go through the context menu, buttons and options menu;
 * the player's state and both screens' views are then checked after Device.until, settle or
 * advance has let posted work and the fake clock run. Device.current is saved before an episode
 * opens, so Device.close can return to the list under it.
 */
package wsmr.notredame.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback: both screens driving AudioService and following its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Before
    public void setUp() {
        Device.boot();
    }

    private static AudioService player() {
        // Null until AudioService has been created by a start or bind that the main looper has
        // run.
        return Device.service(AudioService.class);
    }

    private static Activity openList() {
        return Device.open(new Intent(Device.app(), Podcast36855.class));
    }

    private static View row(Activity list, int i) {
        // The view holder exists only for rows that are laid out, so callers wait for the rows
        // first.
        return ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the row and runs the episode screen it opens. */
    private static Activity episode(Activity list, int i) {
        row(list, i).performClick();
        return Device.follow();
    }

    /** Long-presses the row as a user would; the entries of the context menu that opens. */
    private static ListAdapter contextMenu(Activity list, int i) {
        // The long press must be handled, and the context menu then shows as the latest
        // AlertDialog, whose list items are MenuItems.
        assertTrue(row(list, i).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    }

    private static String entries(Activity list, int i) {
        ListAdapter menu = contextMenu(list, i);
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < menu.getCount(); k++) {
            // Titles joined with ';' so a whole menu compares as one string such as
            // "Pause;Stop;Rewind;".
            s.append(((MenuItem) menu.getItem(k)).getTitle()).append(';');
        }
        // Dismissed so the next long press's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        return s.toString();
    }

    /** Taps the context menu entry of the row. */
    private static void pick(Activity list, int i, int titleId) {
        ListAdapter menu = contextMenu(list, i);
        for (int k = 0; k < menu.getCount(); k++) {
            // Matched by the string resource's text, because the dialog's adapter exposes only
            // titles.
            if (((MenuItem) menu.getItem(k)).getTitle().toString().equals(list.getString(titleId))) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(k);
                // Lets the service run the command the entry sent before the caller checks the
                // player.
                Device.settle();
                return;
            }
        }
        // The failure message lists the entries that were there, found by a fresh long press.
        throw new AssertionError("no " + list.getString(titleId) + " in " + entries(list, i));
    }

    /** A WAV header of the given length in seconds (8000 bytes a second). */
    private static byte[] wav(int seconds) {
        // Device divides the int at offset 40 by the int at offset 28 in millis; here offset 28
        // holds 8000 and offset 40 holds seconds*8000, so wav(300) gives 2400000*1000/8000 =
        // 300000 ms, shown as "5:00".
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46464952).putInt(36 + seconds * 8000)
                .putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).putInt(0x61746164)
                .putInt(seconds * 8000).array();
    }

    /** Saves the list's playlist with these tracks ("Track i") through the manager, as the list saves it. */
    private static void save(AudioItem.AudioItemType type, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Device.app());
        // The id and folder must be those of the list screen's playlist, or the list would not
        // read these tracks.
        builder.playlistId = "wsmr.notredame.book.Podcast36855_Episode";
        builder.folder = "Podcast36855/podcast_playlist_957738_137436_36855";
        builder.items = new ArrayList<AudioItem>();
        for (int i = 0; i < uris.length; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = uris[i];
            item.title = "Track " + i;
            item.type = type;
            builder.items.add(item.build());
        }
        // The manager saves the pending playlist on the SAVE action; waiting for SAVED makes the
        // list opened next load the saved tracks, not the bundled ones.
        Podcast36855_PlaylistManager.setPendingPlaylist(builder.build());
        Device.app().startService(new Intent("wsmr.notredame.book.Podcast36855.PlaylistManager.action.SAVE", null,
                Device.app(), Podcast36855_PlaylistManager.class)
                .putExtra("wsmr.notredame.book.PlaylistManager.extra.FILENAME", "Podcast36855_playlist.json"));
        Device.until(() -> Podcast36855_PlaylistManager.getStatus(Device.app()) == PlaylistStatus.SAVED, 5000);
    }

    /** Local tracks of five minutes each, on a list that is open. */
    private static Activity openLongList() throws Exception {
        File dir = Device.app().getFilesDir();
        // Only the 44-byte header is written; durations come from the header through Device's
        // media info provider, so no audio data is needed.
        Files.write(new File(dir, "a.wav").toPath(), wav(300));
        Files.write(new File(dir, "b.wav").toPath(), wav(300));
        save(AudioItem.AudioItemType.LOCAL, dir + "/a.wav", dir + "/b.wav");
        Activity list = openList();
        // Waits for the second track's row so both rows are laid out before any test taps them.
        Device.until(() -> Device.screen(list.findViewById(R.id.recycler)).contains("Track 1"), 5000);
        return list;
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewinds() {
        Activity list = openList();
        // Kept before the episode opens so close can bring this list back.
        ActivityController<? extends Activity> listScreen = Device.current;
        // A stopped track offers only Play.
        assertEquals("Play;", entries(list, 1));
        pick(list, 1, R.string.audio_context_menu_play);
        Device.until(() -> player().isPlaying(), 5000);
        assertEquals(1, player().currentTrack);

        Activity episode = episode(list, 1);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        Device.close(listScreen);
        Device.until(() -> Device.screen(row(list, 1)).contains("Playing"), 5000);
        // Moves the position off zero, so Rewind has something to undo and is offered.
        Device.advance(400);

        assertEquals("Pause;Stop;Rewind;", entries(list, 1));
        pick(list, 1, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        assertEquals("Play;Stop;Rewind;", entries(list, 1));
        // After rewinding to 0 the menu drops Rewind, as the next check shows, while Stop stays
        // for the paused track.
        pick(list, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, player().getPosition());
        assertEquals("Play;Stop;", entries(list, 1));
        pick(list, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals("Play;", entries(list, 1));
    }

    @Test
    public void episodeScreenFollowsThePlayer() throws Exception {
        Activity list = openLongList();
        ActivityController<? extends Activity> listScreen = Device.current;
        Activity episode = episode(list, 0);
        View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        TextView time = (TextView) episode.findViewById(R.id.time_current);
        play.performClick();
        Device.until(() -> player().isPlaying(), 5000);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // 300 s from the header, shown as minutes and seconds.
        assertEquals("5:00", text(episode, R.id.time_total));

        Device.advance(3000);
        // The seek bar counts in milliseconds: three seconds of fake clock give progress 3000.
        assertEquals(3000, seekBar.getProgress());
        assertEquals("0:03", time.getText().toString());
        // fromUser true makes the listener seek the player; 95000 ms is shown as "1:35".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 95000, true);
        Device.settle();
        assertEquals(95000, player().getPosition());
        assertEquals("1:35", time.getText().toString());

        pause.performClick();
        Device.until(() -> player().isPaused(), 5000);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // While paused the position text blinks: hidden after half a second, shown again after the
        // next half.
        Device.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Device.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The shortcut to the current track is hidden on the screen of the track that is current.
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());

        Device.close(listScreen);
        Activity other = episode(list, 1);
        Device.settle();
        // A screen for a track other than the player's shows the shortcut, and its time is not
        // blinking.
        assertTrue(shadowOf(other).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertEquals(View.VISIBLE, other.findViewById(R.id.time_current).getVisibility());

        // Play tapped as the screen shows, before its cache service binding has arrived.
        Device.close(listScreen);
        row(list, 0).performClick();
        // Only created, not started, so the screen is still setting up when the posted tap runs.
        ActivityController<Podcast36855_Episode> early = Robolectric.buildActivity(Podcast36855_Episode.class,
                shadowOf(Device.app()).getNextStartedActivity()).create();
        // Posted before start and resume so the tap is queued ahead of the service connection
        // callbacks, which Device also posts to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> early.get().findViewById(R.id.play).performClick());
        early.start().resume();
        // Track 0 playing shows the early tap was acted on, not dropped.
        Device.until(() -> player().isPlaying() && player().currentTrack == 0, 5000);
    }

    @Test
    public void prevAndNextChangeTheTrackOnBothScreens() {
        Activity list = openList();
        pick(list, 0, R.string.audio_context_menu_play);
        list.findViewById(R.id.next).performClick();
        Device.until(() -> player().currentTrack == 1 && player().isPlaying(), 5000);
        // The current track's row is marked activated.
        assertTrue(row(list, 1).isActivated());
        list.findViewById(R.id.prev).performClick();
        Device.until(() -> player().currentTrack == 0 && player().isPlaying(), 5000);

        Activity episode = episode(list, 0);
        // The track number is shown counting from one, out of the three bundled tracks.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        // The start command of the list's next button, sent while the episode screen is on top.
        Device.app().startService(new Intent(player().nextAction(), null, Device.app(), AudioService.class));
        Device.until(() -> player().currentTrack == 1, 5000);
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Episode 2: The Cathedral", text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void autoPlayIntentPlaysItsTrackAlsoFromAnotherPlaylist() throws Exception {
        Activity list = openList();
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Refresh saves the playlist, and the test waits for SAVED before reading it from the
        // player.
        Device.until(() -> Podcast36855_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED, 5000);
        Playlist own = player().getPlaylist();
        // A pending intent for track index 2 of the list's own playlist; sending it must start
        // that track.
        Podcast36855.buildPlayPendingIntent(Device.app(), own, 2, "Episode 3: The Bells", 1).send();
        Device.until(() -> player().isPlaying(), 5000);
        assertEquals(2, player().currentTrack);

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(Device.app());
        other.playlistId = "another list";
        other.items = new ArrayList<AudioItem>();
        other.items.add(AudioItem.empty());
        // The player now holds a different, one-item playlist, so the next intent must bring back
        // its own playlist, not play index 1 of this one.
        player().setPlaylist(other.build());
        Podcast36855.buildPlayPendingIntent(Device.app(), own, 1, "Episode 2: The Cathedral", 2).send();
        Device.until(() -> player().currentTrack == 1 && player().isPlaying(), 5000);
        // Compared by id, as the playlist may be rebuilt when the intent is handled.
        assertEquals(own.playlistId, player().getPlaylist().playlistId);
        assertEquals("Episode 2: The Cathedral", player().getNowPlayingText());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEnd() {
        Activity list = openList();
        pick(list, 1, R.string.audio_context_menu_play);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // The assertions rely on each advance carrying the bundled track past its end: repeating
        // one track keeps track 1 playing.
        Device.advance(1100);
        assertEquals(1, player().currentTrack);
        assertTrue(player().isPlaying());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        Device.advance(1000);
        // Repeat all moves on to the next track, and from the last one, 2, wraps to 0.
        assertEquals(2, player().currentTrack);
        Device.advance(1000);
        assertEquals(0, player().currentTrack);
        assertTrue(player().isPlaying());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off the end of a track stops the player and leaves the track where it was.
        Device.advance(1000);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(0, player().currentTrack);

        // The repeat indicator steps on from the mode in force.
        View indicator = new View(list);
        // A bare view with the indicator's id stands in for a tap on it, as onClick decides by id.
        indicator.setId(R.id.indicator_repeat);
        // Mode in force is OFF from the menu above, so taps step ONE_TRACK, ALL_TRACKS, then back
        // to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            ((Podcast36855) list).onClick(indicator);
            assertEquals(mode, player().getPlaylist().repeatMode);
        }
    }

    @Test
    public void preferencesSetThePlayModeOfThePlayButton() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a 60-second WAV header, enough for the media info provider to give the remote
        // track a duration.
        server.createContext("/ep.wav", x -> {
            byte[] body = wav(60);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.wav";
            save(AudioItem.AudioItemType.REMOTE, uri);
            Activity list = openList();
            Device.until(() -> Device.screen(list.findViewById(R.id.recycler)).contains("Track 0"), 5000);
            Activity episode = episode(list, 0);
            // Kept so the episode can be brought back after the preferences screen opened from it.
            ActivityController<? extends Activity> episodeScreen = Device.current;
            episode.findViewById(R.id.play).performClick();
            Device.until(() -> player().isPlaying(), 5000);
            assertTrue(player().isStreaming());
            shadowOf(episode).clickMenuItem(R.id.stop);
            // Waits until the player is no longer started, so the next play begins afresh under
            // the new mode.
            Device.until(() -> !player().isStarted(), 5000);

            shadowOf(episode).clickMenuItem(R.id.preferences);
            PreferenceActivity preferences = (PreferenceActivity) Device.follow();
            ListPreference mode = (ListPreference) preferences.findPreference("play_mode");
            // With download mode the next play fetches the file through AudioCacheService instead
            // of streaming it.
            mode.setValue("DOWNLOAD");
            Device.close(episodeScreen);
            episode.findViewById(R.id.play).performClick();
            AudioCacheService cache = Device.service(AudioCacheService.class);
            // Up to ten seconds, since the download runs over real loopback HTTP.
            Device.until(() -> cache.isCached(uri), 10000);
            assertFalse(player().isStreaming());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playerErrorReachesBothScreens() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the last one is the player in use
        // when the error is raised.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        Activity list = openList();
        ActivityController<? extends Activity> listScreen = Device.current;
        Activity episode = episode(list, 2);
        episode.findViewById(R.id.play).performClick();
        Device.until(() -> player().isPlaying(), 5000);
        // Raises an error on the playing MediaPlayer, as the platform would report one.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        Device.settle();
        assertEquals("Error", text(episode, R.id.status_text));
        // After the error the episode offers Play again.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        Device.close(listScreen);
        pick(list, 2, R.string.audio_context_menu_play);
        Device.until(() -> player().isPlaying(), 5000);
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        Device.settle();
        // The list names the track that failed, and the player is left stopped.
        assertEquals("Unable to play Episode 3: The Bells", text(list, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
    }

    @Test
    public void timeAndSizeTexts() {
        // Milliseconds are cut, not rounded: 95999 ms is 95 s, "1:35"; minutes are not wrapped
        // into hours, so 3661000 ms is "61:01".
        assertEquals("1:35", TimeFormatter.formatPosition(95999));
        assertEquals("61:01", TimeFormatter.formatPosition(3661000));
        // formatDuration takes seconds: 125 s is "2:05".
        assertEquals("2:05", TimeFormatter.formatDuration(125));
        // 3L << 30 is 3 GiB; the expected 3 * 1024 * 1024 shows a division by 1024.
        assertEquals(3 * 1024 * 1024, TimeFormatter.toProgressUnits(3L << 30));
        // The pattern accepts a dot or a comma, so the check holds whatever the default locale's
        // decimal mark.
        assertTrue(TimeFormatter.formatBytes(Device.app(), 1536000, "%s done").matches("1[.,]5 MB done"));
    }

    @Test
    public void datesOfFeeds() {
        assertEquals(1704067200000L, DateParser.parse("Mon, 01 Jan 2024 00:00:00 +0000").getTime());
        // Both texts name the same instant: 01:00 at +01:00 is 00:00 at +0000.
        assertEquals(1704067200000L, DateParser.parse("2024-01-01T01:00:00+01:00").getTime());
        // A bare year with surrounding spaces is accepted; Date.getYear counts from 1900.
        assertEquals(2024 - 1900, DateParser.parse(" 2024 ").getYear());
        assertNull(DateParser.parse("soon"));
        // An impossible month and day give null rather than a date rolled over.
        assertNull(DateParser.parse("2024-13-45"));
        assertNull(DateParser.parse(null));
    }
}
