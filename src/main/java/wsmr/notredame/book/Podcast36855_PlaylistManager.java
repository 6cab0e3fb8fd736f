/*
 * Runs LOAD, EXPAND and SAVE requests as a started service, each on its own AsyncTask. Results are
 * shared through two static volatile fields: pending holds the playlist and status holds the last
 * state, which the static queries read. onStartCommand sets status at once and captures pending.
 * run then reads the file, builds items from resource arrays, or writes JSON. Every outcome goes
 * through send, which updates status before broadcasting, and an EXPAND with SAVE_AFTER_EXPANDING
 * continues into the save step with the same file name.
 */
package wsmr.notredame.book;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Loads, expands and saves the Podcast36855 playlist on a worker thread, one request after the
 * other, and reports each result on LocalBroadcastManager. Playlists pass through the static
 * pending slot: SAVE and EXPAND take the one set before the request, LOAD and EXPAND leave theirs.
 */
public class Podcast36855_PlaylistManager extends Service {
    private static final String PREFIX = "wsmr.notredame.book.Podcast36855.PlaylistManager";
    private static final String EXTRA = "wsmr.notredame.book.PlaylistManager.extra.";
    /**
     * Written by callers, and by LOAD and EXPAND on the worker thread; volatile makes each write
     * visible to the main thread.
     */
    private static volatile Playlist pending;
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public static void setPendingPlaylist(Playlist playlist) {
        pending = playlist;
    }

    public static Playlist getPendingPlaylist() {
        return pending;
    }

    /** True while a LOAD or EXPAND runs, whose broadcast will bring the playlist. */
    public static boolean isReady(Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** True while the list is rebuilt from the resource arrays (the refresh). */
    public static boolean isLoading(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /** The start of this manager's action and broadcast names. */
    public static String getManagerPrefix() {
        return PREFIX;
    }

    /** A LOAD request for the saved file, of any age. */
    public static Intent createLoadIntent(Context context, String fileName) {
        // Has no MAX_AGE_MILLISECS extra, so run reads maxAge as 0 and skips the age check.
        return new Intent(PREFIX + ".action.LOAD", null, context, Podcast36855_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals(PREFIX + ".action.LOAD")) {
            // status changes here on the main thread, so the queries report the job before the
            // worker starts.
            status = PlaylistStatus.LOADING;
        } else if (action.equals(PREFIX + ".action.EXPAND")) {
            status = PlaylistStatus.EXPANDING;
        } else if (action.equals(PREFIX + ".action.SAVE")) {
            status = PlaylistStatus.SAVING;
        } else {
            // An unknown action ends this start at once, without running a task.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Captured now, so a later setPendingPlaylist cannot change which playlist this request
        // saves or expands.
        final Playlist playlist = pending;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Strips PREFIX plus ".action." (8 characters), so
                // "...PlaylistManager.action.SAVE" gives "SAVE".
                run(action.substring(PREFIX.length() + 8), intent, playlist);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the job. stopSelf(startId) stops the service only
                // when this is the latest start.
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    private void run(String job, Intent intent, Playlist playlist) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        if (job.equals("LOAD")) {
            try {
                File file = getFileStreamPath(fileName);
                long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
                // Example: a maxAge of 3600000 with a file modified two hours ago gives
                // NOT_LOADED. A maxAge of 0 or less accepts a file of any age.
                if (!file.exists() || (maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge)) {
                    send(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED");
                    return;
                }
                try (InputStream in = openFileInput(fileName)) {
                    // The \A delimiter makes next() return the whole file; an empty file throws
                    // and ends as ERROR_LOADING.
                    pending = fromJson(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
                }
                send(PlaylistStatus.LOADED, "PLAYLIST_LOADED");
            } catch (Exception e) {
                send(PlaylistStatus.ERROR_LOADING, "ERROR");
            }
            return;
        }
        if (job.equals("EXPAND")) {
            try {
                Resources res = getResources();
                // A missing id reads as 0, which getStringArray rejects with an exception, giving
                // ERROR_EXPANDING.
                String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
                String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
                String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
                String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
                List<AudioItem> items = new ArrayList<AudioItem>(files.length);
                // The loop runs by files.length, so a shorter titles, descriptions or types array
                // throws and ends as ERROR_EXPANDING. A type name that is not an AudioItemType
                // ends the same way.
                for (int i = 0; i < files.length; i++) {
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(builder.build());
                }
                // Replaces the items of the captured playlist object itself; its other fields stay
                // as they were.
                playlist.items = items;
            } catch (Exception e) {
                send(PlaylistStatus.ERROR_EXPANDING, "ERROR");
                return;
            }
            pending = playlist;
            send(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
            if (!intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                return;
            }
            // No broadcast is sent for this state; execution falls through to the save below with
            // the same FILENAME.
            status = PlaylistStatus.SAVING;
        }
        try {
            // A null playlist fails here and is reported as ERROR_SAVING.
            byte[] data = toJson(playlist).toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(data);
            }
        } catch (Exception e) {
            send(PlaylistStatus.ERROR_SAVING, "ERROR");
            return;
        }
        send(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
    }

    /** Sets the status and broadcasts it; an ERROR names the status in STATUS. */
    private void send(PlaylistStatus newStatus, String what) {
        // Set before broadcasting, so a receiver that calls getStatus sees the new state.
        status = newStatus;
        Intent intent = new Intent(PREFIX + ".broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATUS", newStatus.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Enum values are written by name (their toString).
    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < p.size(); i++) {
            AudioItem a = p.getItem(i);
            items.put(new JSONObject().put("uri", a.uri).put("title", a.title).put("artist", a.artist)
                    .put("album", a.album).put("year", a.year).put("date", a.date)
                    .put("description", a.description).put("duration", a.duration).put("type", a.type));
        }
        // org.json drops a key whose value is null, and fromJson's null fallbacks restore those
        // fields as null. The queue and playbackState fields are not written.
        return new JSONObject().put("name", p.name).put("playlistId", p.playlistId).put("folder", p.folder)
                .put("sortOrder", p.sortOrder).put("path", p.path).put("ownerClassName", p.ownerClassName)
                .put("ownerName", p.ownerName).put("advanceMode", p.advanceMode).put("shuffleMode", p.shuffleMode)
                .put("repeatMode", p.repeatMode).put("currentIndex", p.getCurrentIndex()).put("items", items);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.name = o.optString("name", null);
        p.playlistId = o.optString("playlistId", null);
        p.folder = o.optString("folder", null);
        p.sortOrder = o.optString("sortOrder", null);
        p.path = o.optString("path", null);
        p.ownerClassName = o.optString("ownerClassName", null);
        p.ownerName = o.optString("ownerName", null);
        p.advanceMode = named(Playlist.AdvanceMode.class, o.optString("advanceMode", null));
        p.shuffleMode = named(Playlist.ShuffleMode.class, o.optString("shuffleMode", null));
        p.repeatMode = named(Playlist.RepeatMode.class, o.optString("repeatMode", null));
        // items is the only required key; a file without it throws and ends as ERROR_LOADING.
        JSONArray items = o.getJSONArray("items");
        p.items = new ArrayList<AudioItem>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.getJSONObject(i);
            AudioItem a = new AudioItem();
            a.uri = j.optString("uri", null);
            a.title = j.optString("title", null);
            a.artist = j.optString("artist", null);
            a.album = j.optString("album", null);
            a.year = j.optString("year", null);
            a.date = j.optString("date", null);
            a.description = j.optString("description", null);
            // duration falls back to 0 when it is absent.
            a.duration = j.optInt("duration");
            a.type = named(AudioItem.AudioItemType.class, j.optString("type", null));
            p.items.add(a);
        }
        // currentIndex falls back to -1, meaning no current track.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    private static <E extends Enum<E>> E named(Class<E> type, String name) {
        // An unknown name throws IllegalArgumentException, which the LOAD catch turns into
        // ERROR_LOADING.
        return name == null ? null : Enum.valueOf(type, name);
    }
}
