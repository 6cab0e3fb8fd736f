/*
 * Plays one playlist at a time through a single MediaPlayer that is rebuilt for each new track.
 * Start commands choose the track and the action. When a command names a playlist other than the
 * current one, a PendingIntent has the playlist manager load it, and a one-shot receiver plays
 * once it arrives. Each state change goes through setState, which mirrors it into the playlist,
 * broadcasts STATE_CHANGED, drives the once-a-second position ticker and moves the service in or
 * out of the foreground. MediaPlayer callbacks move on to the next track, stop, or report an
 * error.
 */
package wsmr.notredame.book;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it and send the start commands
 * below; it answers with local broadcasts (category DEFAULT) and keeps the playlist's current index
 * and playbackState up to date.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing means a track is loading and should start when ready; Paused while loading keeps
     * it from starting.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "wsmr.notredame.book.audio.action.";
    private static final String EXTRA = "wsmr.notredame.book.extra.";
    private static final String BROADCAST = "wsmr.notredame.book.broadcast.";
    /** The shared cache that the screens select in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** Which kind of screen handed over the playlist; echoed in STATE_CHANGED. */
    public int playerType;
    /** Index of the track the player is on, -1 when none. */
    public int currentTrack = -1;

    /**
     * Set by setPlaylist or by a finished load. The service writes the current index and playback
     * state back into it.
     */
    private Playlist playlist;
    /**
     * The item the player was built for. It is kept after stop, so the next play broadcasts
     * TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED only when they differ.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * prepared holds from onPrepared until release and guards every call that needs a prepared
     * player. fromCache and streaming record where the current track was loaded from.
     */
    private boolean prepared, fromCache, streaming;
    /**
     * pendingSeek waits for onPrepared, since a player can only seek once prepared. lastStartId is
     * the newest start command, passed to stopSelf.
     */
    private int pendingSeek, lastStartId;
    private LocalBroadcastManager broadcastManager;
    /**
     * The receiver of the one playlist load in progress, null when none.
     */
    private BroadcastReceiver loadReceiver;
    private final Handler handler = new Handler();
    /** Reports the position once a second while playing. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The chain ends on its own once the state leaves Playing.
            if (state == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, and the foreground notification
        // posts to this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        // Absent extras keep the current values: the player type stays, the track defaults to the
        // playlist's current index, and the seek defaults to 0.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Needs both an id and a load intent. Whatever the action, a load request ends in playing
        // the chosen track. Otherwise the command acts on the playlist already held, and prev and
        // next do nothing without one.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // Another list is wanted: have the manager load it, then play the track of it.
            loadAndPlay(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent, track, seek);
        } else if (action.equals(playAction())) {
            play(track, seek);
        } else if (action.equals(pauseAction())) {
            pause();
        } else if (action.equals(stopAction())) {
            stop();
        } else if (playlist != null && action.equals(prevAction())) {
            playlist.previous();
            play(playlist.getCurrentIndex(), 0);
        } else if (playlist != null && action.equals(nextAction())) {
            playlist.advance(Playlist.NextMode.MANUAL);
            play(playlist.getCurrentIndex(), 0);
        }
        // The system does not recreate the service after killing it unless a new start command
        // comes.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    private void loadAndPlay(String managerPrefix, PendingIntent loadIntent, final int track, final int seek) {
        // Only the latest load request plays; an earlier pending one is dropped.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs once: the receiver removes itself on the first PLAYLIST_LOADED broadcast.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = Podcast36855_PlaylistManager.getPendingPlaylist();
                // If the manager has no pending playlist, nothing plays and the old playlist
                // stays.
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(track, seek);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + ".broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent will never load anything, so its receiver is removed at once.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Plays a track of the playlist from seek ms: the cached copy when there is one, else the
     * embedded asset, else the uri itself (streamed when remote). Resumes a track paused on it.
     */
    private void play(int track, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(track) : null;
        // Without a playlist, or when getItem gives no item, the command is ignored.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(track);
        // A play for the track already loaded only resumes it, and the seek is ignored. When
        // paused and prepared, it starts at once. When paused before preparing, it goes back to
        // Preparing so that onPrepared starts it. When preparing or playing, nothing changes.
        if (player != null && track == currentTrack && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // The old player is released before any field is overwritten, which also clears prepared
        // and stops the ticker.
        release();
        // Both comparisons use the previous track and item, so they must run before those are
        // replaced.
        boolean trackChanged = track != currentTrack;
        boolean itemChanged = !AudioItem.isSameTrack(item, currentItem);
        currentTrack = track;
        currentItem = item;
        pendingSeek = seek;
        if (trackChanged) {
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", track));
        }
        if (itemChanged) {
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Only an item pinned in the shared cache plays from its saved path; any other item falls
        // back to the asset or the uri.
        fromCache = cache != null && cache.isCached(item.uri);
        streaming = !fromCache && item.isRemote();
        try {
            if (fromCache) {
                player.setDataSource(cache.getCachePath(item.uri));
            } else if (item.isEmbedded()) {
                // Embedded assets live under the playlist's folder: folder "book" and uri
                // "ch1.mp3" open "book/ch1.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The state is Preparing before prepareAsync, so onPrepared finds it and starts
            // playback unless a pause comes in between.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to set the source, a missing asset among them, stops the service and
            // reports an error.
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            sendPosition(getPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Only when no later start command has come in.
        stopSelf(lastStartId);
    }

    private void release() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Stops and reports an ERROR after the Stopped state, so the screens show the error last. */
    private void fail() {
        stop();
        // The message names the track by its title, or by its uri when it has none.
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.playback_error, currentItem.title != null ? currentItem.title : currentItem.uri)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        // A pause that came while preparing keeps it paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Follows repeatMode: the same track, the next one, or (MANUAL advance) stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        sendPosition(0);
        int next = -1;
        // Example: with five tracks, current 4 and ALL_TRACKS, next is (4 + 1) % 5 = 0, so
        // playback wraps to the first track. For any other mode next stays -1 and goes to the
        // validity check.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            next = currentTrack;
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            next = (currentTrack + 1) % playlist.size();
        }
        if (playlist.isValidIndex(next)) {
            release();
            play(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void sendPosition(int ms) {
        // getCurrentItem never returns null, so an empty uri goes out when no track is loaded.
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(EXTRA + "FILE", getCurrentItem().uri).putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist, so holders of the playlist object see it
            // without the broadcasts.
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
        if (newState == PlaybackState.Playing) {
            // Removing before posting keeps a single ticker chain when Playing is set again.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 1000);
            Intent open = new Intent(this, Podcast36855.class).putExtra("fromNotification", true);
            // Entering Playing starts the foreground with a notification that shows the title and
            // opens Podcast36855 with fromNotification set. Paused and Preparing leave the
            // foreground as it is.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText())
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, 0)).build());
        } else if (newState == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A screen has taken charge of the service; nothing here depends on it. */
    public void setActive(boolean active) {
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** A track has been started: preparing or playing. */
    public boolean isStarted() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The track comes from its remote uri, not from the cache or the assets. */
    public boolean isStreaming() {
        // Both flags are stale once the player is released, so each is reported only while a
        // player exists.
        return player != null && streaming;
    }

    public boolean isPlayingFromCache() {
        return player != null && fromCache;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Never null: AudioItem.empty() when there is no track. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int ms) {
        // A seek before the track is prepared is dropped, not queued.
        if (prepared) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, 0 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public String playAction() {
        return ACTION + "PLAY";
    }

    public String pauseAction() {
        return ACTION + "PAUSE";
    }

    public String stopAction() {
        return ACTION + "STOP";
    }

    public String prevAction() {
        return ACTION + "PREV";
    }

    public String nextAction() {
        return ACTION + "NEXT";
    }
}
