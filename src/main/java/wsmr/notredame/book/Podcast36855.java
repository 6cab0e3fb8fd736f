/*
 * Shows one podcast's episode list in a RecyclerView, drives playback through a bound AudioService
 * and handles downloads through a bound AudioCacheService. onCreate either builds the playlist
 * from four bundled string arrays or asks Podcast36855_PlaylistManager to load a saved one. The
 * manager answers by broadcast and hands the playlist over through its static pending slot;
 * PlaylistManagerReceiver installs it, syncs it into the audio service and refreshes the adapter.
 * onStart binds both services and registers four local receivers, and onStop undoes each of these,
 * so the two must stay paired. Context-menu entries carry the action as the group id and the track
 * index as the item id, and ringtone actions pass through a settings-then-storage permission chain
 * that is held in pendingRequestCode and pendingTrackIndex.
 */
package wsmr.notredame.book;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons, and it receives the adapter's
 * episode taps and context-menu population requests.
 */
public class Podcast36855 extends AndromoActivity implements View.OnClickListener
    , PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuPopulator
{
  /**
   * Builds the PendingIntent that starts AudioService PLAY at currentTrack, with the playlist id,
   * the manager prefix and an optional title. A second, nested PendingIntent asks the playlist
   * manager to load PLAYLIST_FILENAME. DOWNLOAD_AND_PLAY passes the result to the cache service,
   * which fires it after the download. Because getService is called with flags 0, two calls with
   * the same requestCode and equal intents return the same PendingIntent, so callers supply a
   * fresh code from RequestCodeGenerator.
   */
  static PendingIntent buildPlayPendingIntent(Context context,
      Playlist playlist, int currentTrack,
      String currentTitle, int requestCode)
  {
    Intent playIntent = new Intent("wsmr.notredame.book.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("wsmr.notredame.book.extra.TRACK_INDEX", currentTrack);
    // Every path in this activity that talks to the audio service uses the same player type value,
    // 2.
    playIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
    if (playlist != null)
    {
      playIntent.putExtra("wsmr.notredame.book.extra.PLAYLIST_ID", playlist.playlistId);
    }
    playIntent.putExtra("wsmr.notredame.book.extra.PLAYLIST_MANAGER_PREFIX", Podcast36855_PlaylistManager.getManagerPrefix());

    // A null or empty title leaves the TITLE extra out entirely instead of sending an empty
    // string.
    if (currentTitle != null && !currentTitle.isEmpty())
    {
      playIntent.putExtra("wsmr.notredame.book.extra.TITLE", currentTitle);
    }

    Intent loadIntent = Podcast36855_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    // The nested load intent gets its own generated request code, so it never collides with the
    // outer play PendingIntent.
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
    playIntent.putExtra("wsmr.notredame.book.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return PendingIntent.getService(context, requestCode, playIntent, 0);
  }

  /**
   * Builds "title (artist, album, date) uri" from whichever metadata parts are non-empty and wraps
   * the result in R.string.listening_to. For example, title "Ep 1", no artist, album "B" and no
   * year give "Ep 1 (B) " followed by the uri. An item with no title but with a uri gives only the
   * uri, and a null item gives "". An empty result is not wrapped, so callers can test its length.
   */
  private String buildNowPlayingText(AudioItem trackItem)
  {
    String audioText = "";
    if (trackItem != null)
    {
      String title = trackItem.title;

      if (title != null && title.length() > 0)
      {
        String artist = trackItem.artist;
        String album = trackItem.album;
        String year = trackItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesised part is added only when at least one of artist, album or year is
        // present. The first part present is written without a leading comma.
        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasYear)
            {
              // The year string is parsed into a Date and formatted as an abbreviated date in the
              // device locale, not printed as it was stored.
              Date releaseDate = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(Podcast36855.this, releaseDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
            {
              Date releaseDate = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(Podcast36855.this, releaseDate.getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasYear)
          {
            Date releaseDate = DateParser.parse(year);
            title += DateUtils.formatDateTime(Podcast36855.this, releaseDate.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        if (title.length() > 0)
        {
          audioText = title + " ";
        }
        audioText = audioText + trackItem.uri;
      }
      else if (trackItem.uri != null && trackItem.uri.length() > 0)
      {
        audioText = trackItem.uri;
      }
    }
    // Empty when the item has neither title nor uri, so callers can fall back to the section.
    return audioText.length() > 0 ? getString(R.string.listening_to, audioText) : audioText;
  }

  /**
   * Stores the request code and track index in fields before doing anything else, because the
   * dialog callbacks and onRequestPermissionsResult read those fields rather than the parameters.
   * When the storage permission is already held, it sets the sound at once and clears both fields.
   * Otherwise it asks, with a rationale dialog first if the system recommends one.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // The same listener is installed for both buttons, so the switch on which decides between
        // requesting the permission and abandoning the action.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Callback is onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Podcast36855.this, new String[]
                  { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining resets both fields to -1, the value that means no pending action, so a
                // late result cannot act on a stale track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // Callback is onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]
          { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // The request codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
      // types.
      switch (requestCode)
      {
        case REQUEST_RINGTONE:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM:
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * First link of the ringtone chain when the app cannot yet write system settings. The positive
   * button opens the system screen for this package. onActivityResult then checks the grant again
   * and, if it was given, continues into requestStoragePermission with the stored code and index.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            // The result arrives in onActivityResult.
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            settingsIntent.setData(Uri.parse("package:wsmr.notredame.book"));
            // REQUEST_WRITE_SETTINGS (50) lies outside the 1 to 3 range of the permission codes,
            // so onActivityResult can recognise this return alone.
            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * cacheBound becomes true in onServiceConnected. cacheBindRequested becomes true as soon as
   * bindService is called, so onStart does not bind a second time while the connection is still
   * pending.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * needRefresh keeps the toolbar refresh item, which exists only for a playlist that can be
   * saved. refreshSpinning records a requested spinner that is waiting for the menu to be built.
   */
  private boolean needRefresh;
  private boolean refreshSpinning;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
   * at most once, by onServiceConnected or updateListAdapter, and reset afterwards.
   */
  private int autoPlayTrack = -1;
  private int displayRotation = -1;
  private MenuItem refreshItem;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retaining;
  private boolean playlistExpandable;
  /**
   * Requests playback of track 0 when no explicit autoPlayTrack is set. onCreate resets it to
   * false.
   */
  private boolean autoPlayPending;
  private int savedSeekPosition = -536870913;
  private View trackInfoView;
  /**
   * The track-info dialog's content and scroll offset. These are written to the instance state and
   * read back in onCreate, so the dialog reopens with the same text after rotation.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched. It is non-null from the CURRENT_ID menu action until
   * showTrackInfo or a cancel clears it. onSaveInstanceState writes it out, so a restore counts it
   * as an open dialog.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata, asset or stream info task, kept so the progress dialog's cancel and
   * onDestroy can cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * Uri of the last live stream whose status query returned nothing. volatile makes a write from a
   * task callback visible to later reads on the main thread.
   */
  volatile String lastBadStreamUri;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private String statusText;
  int themeIndex = -1;

  private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
  private static final String PLAYLIST_FILENAME = "Podcast36855_playlist.json";
  private static final String CACHE_FILENAME = "audio_cache.dat";

  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_FETCH_TRACK_INFO = 3;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;
  private AudioCacheManager cacheSnapshot;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private RefreshCacheStatusTask cacheTask;
  /**
   * Ringtone request code and track index shared by the permission dialogs and their result
   * callbacks; -1 in either field means no action is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayMode streamMode = PlayMode.STREAM;
  private int toolbarColor;
  private Toast toast = null;

  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Context-menu group ids, one per action. onContextItemSelected switches on the group id and
   * uses the item id as the track index. SET_* (1 to 3), SHARE_ID (4), CURRENT_ID (6) and 11 to 19
   * are all distinct, so no two cases collide.
   */
  private static final int SHARE_ID = 4;
  private static final int CURRENT_ID = 6;
  static final int DOWNLOAD_AND_PLAY_ID = 11;
  static final int DOWNLOAD_ID = 12;
  static final int DOWNLOAD_CANCEL_ID = 13;
  static final int STREAM_ID = 14;
  static final int PLAY_ID = 15;
  static final int PAUSE_ID = 16;
  static final int STOP_ID = 17;
  static final int REWIND_ID = 18;
  static final int DELETE_ID = 19;

  private static final int SET_RINGTONE_ID = 1;
  private static final int SET_NOTIFICATION_ID = 2;
  private static final int SET_ALARM_ID = 3;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * shareEnabled gates both the SHARE context-menu entry and its handler. shareVisible decides
   * whether onCreateOptionsMenu keeps or removes the toolbar share item.
   */
  private boolean shareEnabled = false;
  private boolean shareVisible = false;

  private static boolean downloadEnabled = true;

  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Each run toggles the current-time label between visible and invisible, giving a blink when
   * BlinkTimer calls it repeatedly.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service's position into the seek bar and time label, and reposts itself after 1000
   * ms only while the service is playing, so polling stops by itself after a pause or stop. A
   * position of -1 means none is available and shows "0:00".
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.formatPosition(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };
  private int savedSeekPositionAlt = -536870913;
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  /**
   * When the audio service binds, the activity joins the service's state. If the service already
   * holds a non-empty playlist with the same identity, the service's instance replaces the local
   * one, so the service's current index and state show in the list. If the service holds nothing,
   * it is given the local playlist. If it holds a different playlist, it is left alone. After
   * that, a cache refresh starts and any pending autoplay is used.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // ServiceBinder carries a reference to the service rather than the service itself, so the
      // instance is read through serviceReference.get().
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // isSamePlaylist compares identity, not contents, so a freshly loaded copy of the same
          // list adopts the service's instance.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // The RefreshCacheStatusTask constructor cancels whatever task is already in cacheTask
        // before this assignment replaces it.
        cacheTask = new RefreshCacheStatusTask();
        if (cacheTask != null)
        {
          cacheTask.execute();
        }

        // An explicit track from the launch intent wins over autoPlayPending, and both are cleared
        // so the choice runs once.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the menu so goto_current_track becomes visible now that the service's playlist
      // can be compared.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      audioBound = false;
    }
  };
  /**
   * On bind, the cache service is pointed at the shared CACHE_FILENAME and given the
   * section-specific file name through mergeAndDelete. onStart repeats the same pair when the
   * service is already bound.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.selectFile(CACHE_FILENAME);
      cacheService.mergeAndDelete("Podcast36855_cache.dat");

      // A cache bind that completes after the audio bind reactivates the service, but only when it
      // is playing this activity's playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
      {
        audioService.setActive(true);
      }

      // The adapter may not exist yet while the playlist is still loading; in that case
      // updateListAdapter passes the cache service in later.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheService(cacheService);
      }

      // Cache state changes once the cache file is selected, so the list's download and pin status
      // is reconciled again.
      cacheTask = new RefreshCacheStatusTask();
      if (cacheTask != null)
      {
        cacheTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Drops the snapshot and the adapter's copy of it; the cacheService field itself is only
      // nulled in onStop.
      cacheBound = false;
      cacheSnapshot = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheSnapshot(null);
      }
    }
  };

  /**
   * Ok and Cancel share okListener and tell themselves apart by the which argument. cancelListener
   * covers back-press and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).
        setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Called from a fetch task's receiver. The task fields are cleared at once, and the UI work is
   * posted to handler, which was created with the activity and so runs on the main looper. An
   * empty result shows only the item's title. A full result adds the song title and builds the
   * stream status block from the listener counts and bitrate. Artist, album and year are blanked,
   * so those rows stay hidden in the dialog.
   */
  private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo)
  {
    currentTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed, not just dismissed, so the next showDialog recreates
          // it and onPrepareDialog starts a fresh fetch.
          removeDialog(DIALOG_FETCH_TRACK_INFO);
          if (trackInfo == null || trackInfo == TrackInfo.empty())
          {
            trackTitle = trackItem.title;
            trackShoutcast = "";
          }
          else
          {
            String lineSeparator = System.getProperty("line.separator");
            String songTitle = trackInfo.getSongTitle();
            // For example, title "Morning Show" and song "X - Y" become "Morning Show", two line
            // separators, then "X - Y". An empty song title leaves just the item title.
            Podcast36855.this.trackTitle = songTitle.length() > 0
                ? trackItem.title + lineSeparator + lineSeparator + songTitle : trackItem.title;

            // A status of 0 reads as offline; any other value reads as online.
            String shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
            Podcast36855.this.trackShoutcast = shoutcast;
          }
          Podcast36855.this.trackArtist = "";
          Podcast36855.this.trackAlbum = "";
          Podcast36855.this.trackYear = "";
          trackDescription = trackItem.description;
          // The scroll offset is reset so a newly fetched dialog starts at the top; a restored one
          // keeps its saved value instead.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNotLastBadStream(trackItem.uri);
        }
      });
    }
  }

  /**
   * True for a non-null uri other than the remembered bad stream. A null uri gives false, so
   * onPrepareDialog shows empty info for it without querying.
   */
  private boolean isNotLastBadStream(String uri)
  {
    return uri != null && !uri.equals(lastBadStreamUri);
  }

  /**
   * Resolves the cache record's path through the activity's current cacheService and checks that
   * the file exists. A missing service or a null or empty path gives false.
   */
  private boolean cachedFileExists(String filePath)
  {
    return cacheService != null && filePath != null && filePath.length() > 0
        && new File(cacheService.getCachePath(filePath)).exists();
  }

  /**
   * Keeps the text in statusText so onSaveInstanceState can carry it across restarts. The label is
   * found lazily, because playTrack and onStop null it.
   */
  private void setStatusText(String statusText)
  {
    this.statusText = statusText;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Same lazy lookup as setStatusText. Both the progress poll and POSITION_CHANGED broadcasts
   * write here.
   */
  private void setTimeText(String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  /**
   * The group id selects the action and the item id is the track position, as set by menu.add in
   * populateContextMenu. An item id of -1 is not a track and goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    AudioItem audioItem;

    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info needs no cache or audio service. Setting pendingTrackItem before showDialog
    // matters, because onPrepareDialog reads it to start the fetch.
    if (groupId == CURRENT_ID)
    {
      if (playlist != null)
      {
        audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          pendingTrackItem = audioItem;
          showDialog(DIALOG_FETCH_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId)
    {
      // Ringtone chain: when settings are already writable (always so below API 23), it goes
      // straight to the storage permission; otherwise the write-settings screen comes first. The
      // notification and alarm cases follow the same route.
      case SET_RINGTONE_ID:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(REQUEST_RINGTONE, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
          }
        }
        break;
      case SET_NOTIFICATION_ID:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(REQUEST_NOTIFICATION, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
          }
        }
        break;
      case SET_ALARM_ID:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(REQUEST_ALARM, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_ALARM, index);
          }
        }
        break;
      // Shares the track's now-playing text as plain text, or the section label when the item has
      // neither title nor uri.
      case SHARE_ID:
        if (shareEnabled)
        {
          Intent shareIntent = null;

          if (playlist != null)
          {
            audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              String audioText = buildNowPlayingText(audioItem);
              if (audioText.length() == 0)
              {
                audioText = getString(R.string.listening_to, SectionLabels.getLabel(Podcast36855.this, themeIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
            }
            else
            {
              Toast.makeText(Podcast36855.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(Podcast36855.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        break;
      // Only downloadable, non-live items qualify. The play PendingIntent is built with a new
      // request code so it is separate from any earlier one. A bound cache service receives it
      // directly; otherwise the DOWNLOAD action is sent through startService with the same uri and
      // autoplay extras.
      case DOWNLOAD_AND_PLAY_ID:
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            int autoPlayRequestCode = RequestCodeGenerator.next();
            PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, autoPlayRequestCode);

            if (autoPlayIntent != null)
            {
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("wsmr.notredame.book.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("wsmr.notredame.book.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("wsmr.notredame.book.extra.AUTOPLAY", true);
                downloadIntent.putExtra("wsmr.notredame.book.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(Podcast36855.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Same checks as download-and-play, without a play intent, and the intent fallback sends
      // AUTOPLAY false.
      case DOWNLOAD_ID:
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.downloadAudio(audioItem.uri, false);
            }
            else
            {
              Intent downloadIntent = new Intent("wsmr.notredame.book.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("wsmr.notredame.book.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("wsmr.notredame.book.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; unlike download and delete, there is no intent
      // fallback.
      case DOWNLOAD_CANCEL_ID:
        if (playlist != null && cacheService != null)
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Stream and play take the same route; playTrack resumes from saved progress when the cache
      // service has one.
      case STREAM_ID:
      case PLAY_ID:
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause acts only when the service is playing this playlist and the index is its current
      // track; otherwise the selection is ignored. Stop below uses the same test.
      case PAUSE_ID:
      {
        boolean isCurrentTrack = (audioService != null
            && playlist != null
            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)));
        if (isCurrentTrack)
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;
      case STOP_ID:
      {
        boolean isCurrentTrack = (audioService != null
            && playlist != null
            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)));
        if (isCurrentTrack)
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;

      // On the current track, rewinding seeks the service to 0 and clears the saved progress. On
      // any other track, it only clears saved progress, which needs the cache service. The list is
      // redrawn only when one of these happened.
      case REWIND_ID:
        if (audioService != null && playlist != null)
        {
          boolean handled = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setProgress(playlist.uriAt(index), 0);
            }
            handled = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.uriAt(index), 0);
            handled = true;
          }
          if (handled)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deleting goes to the bound cache service, or to a DELETE intent when unbound. The DELETED
      // broadcast later triggers the toast.
      case DELETE_ID:
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("wsmr.notredame.book.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("wsmr.notredame.book.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Moves the playlist's current index first, then plays only when the adapter's playlist has that
   * item and the audio service is bound; otherwise the selection changes but nothing plays. The
   * start intent carries TRACK_INDEX and, when the cache service reports a progress of 0 or more,
   * SEEK_TO. For example, a saved progress of 90000 is sent unchanged as SEEK_TO 90000.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null)
    {
      audioItem = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
    }
    else
    {
      audioItem = null;
    }
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent startIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
      startIntent.putExtra("wsmr.notredame.book.extra.TRACK_INDEX", trackIndex);
      if (cacheService != null)
      {
        int seekPosition = cacheService.getProgress(audioItem.uri);
        if (seekPosition >= 0)
        {
          startIntent.putExtra("wsmr.notredame.book.extra.SEEK_TO", seekPosition);
        }
      }
      startService(startIntent);
      // Forces setStatusText to look the title label up again.
      trackTitleView = null;
      // Binding through the same start intent brings the activity back into contact with a service
      // it had not yet bound.
      if (!audioBound)
      {
        audioBindRequested = true;
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Gives "podcast_event".
   */
  private static String analyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The share item stays only when shareVisible. The refresh item stays only when needRefresh,
   * that is, when the playlist can be saved. A spin requested before the menu existed
   * (refreshSpinning) starts here, once refreshItem is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * goto_current_track is shown only when the service is playing this playlist and the playlist
   * has a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean enable = false;
      if (playlist != null && audioService != null)
      {
        boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (matched && currentIndex != -1)
        {
          enable = true;
        }
      }
      item.setVisible(enable);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent runIntent;
    int id = item.getItemId();
    switch (id)
    {
      // The episode screen receives the index in an extra and the playlist through the manager's
      // static pending slot, not inside the intent. CLEAR_TOP reuses an episode screen that is
      // already on the stack.
      case R.id.goto_current_track:
        if (playlist != null && audioService != null)
        {
          final boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
          final int currentIndex = playlist.getCurrentIndex();

          if (matched && currentIndex != -1)
          {
            runIntent = new Intent(Podcast36855.this, Podcast36855_Episode.class);
            runIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            runIntent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
            Podcast36855_PlaylistManager.setPendingPlaylist(playlist);
            startActivity(runIntent);
            return true;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;

      case R.id.preferences:
        runIntent = new Intent(Podcast36855.this, PodcastPreferences.class);
        startActivity(runIntent);
        return true;
      case R.id.stop:
        if (audioService != null)
        {
          Intent quitIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
          startService(quitIntent);
        }
        return true;
      // The scroll position is saved before expanding, so updateListAdapter can restore it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        saveListState();
        refreshPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Prefers the service's now-playing text, unless it is the R.string.no_track placeholder,
      // and appends the current item's uri with one space. For example, "Ep 1" plus uri "u" gives
      // the listening_to text for "Ep 1", then " u". Without a track, it builds the text from this
      // playlist's current item, and falls back to the section label.
      case R.id.share:
        String nowPlaying = "";

        if (audioService != null && audioService.hasTrack())
        {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null)
          {
            if (nowPlaying.length() > 0)
            {
              nowPlaying = nowPlaying + ' ';
            }
            nowPlaying += audioItem.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem trackItem = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(trackItem);
          }
        }
        if (nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.listening_to, SectionLabels.getLabel(Podcast36855.this, themeIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        return true;
      // The repeat items return true only when a playlist exists; otherwise they fall through to
      // the base class. setRepeatMode gets a null message, so no toast is shown.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Managed dialogs. The track-info view is kept in trackInfoView, so onPrepareDialog can fill it
   * and onSaveInstanceState can read its scroll offset. OK and cancel clear showingTrackInfo, so a
   * restart does not reopen the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
        trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
        return trackInfoBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();

      // Cancelling the indeterminate progress dialog cancels the fetch task and removes the
      // dialog, but only while a task is recorded.
      case DIALOG_FETCH_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (currentTask != null)
            {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_FETCH_TRACK_INFO);
            }
          }
        });
        return progress;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Runs on every showDialog, including the automatic re-show after a restore, so it fills the
   * info dialog from the fields and starts the fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // An instance left over after OK or cancel is not refilled.
        if (!showingTrackInfo || trackInfoView == null)
        {
          return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
              : getString(R.string.track_has_no_title));
        }

        // Each of the artist, album, year, status and description rows follows one pattern:
        // heading, divider and text are shown together when the text is non-empty and hidden with
        // GONE otherwise, so no empty section takes space.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (infoView != null)
          {
            infoView.setText(trackArtist);
            infoView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (infoView != null)
          {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (infoView != null)
          {
            infoView.setText(trackAlbum);
            infoView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (infoView != null)
          {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (infoView != null)
          {
            infoView.setText(trackYear);
            infoView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (infoView != null)
          {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (infoView != null)
          {
            infoView.setText(trackShoutcast);
            infoView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (infoView != null)
          {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (infoView != null)
          {
            infoView.setText(trackDescription);
            infoView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the description's new text has been laid
              // out; scrolling before layout would be clamped to the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (infoView != null)
          {
            infoView.setVisibility(View.GONE);
          }
        }
      }
      break;

      case DIALOG_FETCH_TRACK_INFO:
      {
        final AudioItem trackItem = pendingTrackItem;
        // With no item to fetch, for example after a restore that saved none, the dialog is
        // removed on the next loop pass rather than during its own prepare.
        if (trackItem == null)
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(DIALOG_FETCH_TRACK_INFO);
              }
            });
          }
          return;
        }
        // Live streams query their status page, unless the uri is the one remembered as bad; in
        // that case, empty info is shown at once with no network call.
        if (trackItem.type.isLiveStream())
        {
          if (isNotLastBadStream(trackItem.uri))
          {
            pendingTrackItem = trackItem;
            TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver()
            {
              @Override
              public void onTrackInfoReceived(TrackInfo trackInfo)
              {
                // Remember a stream whose status page gave nothing, so it is not asked again.
                if (trackInfo == null || trackInfo == TrackInfo.empty())
                {
                  lastBadStreamUri = trackItem.uri;
                }
                showTrackInfo(trackItem, trackInfo);
              }
            };
            MetadataTask metaTask = new MetadataTask(trackInfoReceiver);
            currentTask = metaTask;
            metaTask.execute(new String[]
              { trackItem.uri });
            return;
          }
          showTrackInfo(trackItem, TrackInfo.empty());
          return;
        }
        pendingTrackItem = trackItem;
        TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver()
        {
          @Override
          public void onTrackInfoReceived(TrackInfo trackInfo)
          {
            showTrackInfo(trackItem, trackInfo);
          }
        };
        // Embedded items are read from the APK's assets at folder/uri. For example, folder "F" and
        // uri "a.mp3" open "F/a.mp3", and an empty folder opens "a.mp3" alone. Other items are
        // probed through their uri by StreamInfoTask.
        if (trackItem.isEmbedded())
        {
          AssetInfoTask assetTask = new AssetInfoTask(trackInfoReceiver);
          currentTask = assetTask;
          try
          {
            String uri = trackItem.uri;
            // A restored dialog can be prepared before the saved playlist has loaded; the list's
            // own folder is used then.
            String folder = playlist != null ? playlist.folder : "Podcast36855/podcast_playlist_957738_137436_36855";
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]
              { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            currentTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_FETCH_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask streamTask = new StreamInfoTask(trackInfoReceiver);
        currentTask = streamTask;
        streamTask.execute(new String[]
          { trackItem.uri });
      }
      break;
      default:
        break;
    }
  }

  /**
   * The settings screen's result code is ignored; canWrite is checked again instead. A grant
   * continues to the storage permission with the stored code and index, and a refusal clears them.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      boolean permitted = canWriteSettings();
      if (permitted)
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
        {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Below API 23, writing system settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Swaps the refresh item's view for a progress view. Before the menu exists, it only sets
   * refreshSpinning, and onCreateOptionsMenu calls back here once refreshItem is set.
   */
  private void startRefreshAnimation()
  {
    boolean refreshSpinningEnabled;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.progress_action_view);
      refreshSpinningEnabled = false;
    }
    else
    {
      // Spin once the refresh item exists.
      refreshSpinningEnabled = true;
    }
    refreshSpinning = refreshSpinningEnabled;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshSpinning = false;
  }

  /**
   * Builds an item-less playlist template (folder, manual advance, repeat off, episode-screen id)
   * and parks it in the manager's pending slot. The EXPAND request then names the four parallel
   * resource arrays and asks for a save afterwards. The manager answers with PLAYLIST_EXPANDED or
   * ERROR ERROR_EXPANDING, and both stop the spinner.
   */
  private void refreshPlaylist()
  {
    Intent expandIntent = new Intent("wsmr.notredame.book.Podcast36855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36855_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = "Podcast36855/podcast_playlist_957738_137436_36855";
    playlistBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
    playlistBuilder.shuffle = currentShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.playlistId = "wsmr.notredame.book.Podcast36855_Episode";

    Playlist expandedPlaylist = playlistBuilder.build();
    Podcast36855_PlaylistManager.setPendingPlaylist(expandedPlaylist);

    expandIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36855_track_files);
    expandIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36855_track_titles);
    expandIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36855_track_descriptions);
    expandIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36855_track_types);
    expandIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    expandIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * The manager reads the playlist from its static pending slot, so it must be set before
   * startService.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("wsmr.notredame.book.Podcast36855.PlaylistManager.action.SAVE", null, this, Podcast36855_PlaylistManager.class);
    saveIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast36855_PlaylistManager.setPendingPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the playlist manager to load the saved playlist if it is not older than maxAge milliseconds.
   */
  private void loadPlaylist(long maxAge)
  {
    // The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
    // rebuild the list with refreshPlaylist.
    Intent loadIntent = new Intent("wsmr.notredame.book.Podcast36855.PlaylistManager.action.LOAD", null, this, Podcast36855_PlaylistManager.class);
    loadIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("wsmr.notredame.book.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Creates the adapter on first use, with this activity as episode listener and menu populator;
   * later calls swap in the new playlist and cache service. The saved scroll row (default 0) is
   * restored. A pending autoplay runs when the service has started, or when it is paused on
   * another playlist. It is cleared either way, but only while the service is bound; an unbound
   * service leaves autoplay to onServiceConnected.
   */
  private void updateListAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(Podcast36855.this, this, Podcast36855.this, playlist, cacheService);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (cacheService != null)
        {
          adapter.setCacheService(cacheService);
        }
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int savedPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(savedPosition);
      }
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playlistBound = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStarted() || (audioService.isPaused() && !playlistBound))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean playlistBound = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStarted() || (audioService.isPaused() && !playlistBound))
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Yields Playlist.ShuffleMode.SEQUENTIAL, which onCreate, refreshPlaylist and the playlist
   * receivers write into each playlist they build or install.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      shuffleMode = playlist != null ? playlist.shuffleMode
          : (audioService != null
              ? audioService.getShuffleMode()
                  : Playlist.ShuffleMode.SEQUENTIAL);
    }
    return (shuffleMode);
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1) or the list is
   * empty. The playlist's playback state name and current index are stored with it. commit writes
   * synchronously, so the values are on disk before onPause returns.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    retaining = false;
  }

  /**
   * Undoes onStart in order. It saves the playlist unless the manager is already saving, cancels
   * the cache task, unbinds the audio service, asks the cache service to save and then unbinds it,
   * and unregisters the four receivers. Views are dropped so they are looked up again, and the
   * spinner stops.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Podcast36855_PlaylistManager.isSaving(Podcast36855.this))
      {
        savePlaylist();
      }
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (audioBound)
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      adapter.setCacheSnapshot(null);
    }

    // requestSave receives the still-bound cacheService; moving it below the unbind would pass
    // null.
    AudioCacheService.requestSave(this, cacheService);
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    // The receivers are nulled after unregistering because onStart registers them again only when
    // null.
    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * True only when both references exist and the service holds this playlist's identity. The audio
   * receiver and the prev and next buttons use it to decide between the service and local playlist
   * moves.
   */
  private boolean isPlaybackActiveForPlaylist()
  {
    return audioService != null && playlist != null
        ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track selected in it.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.prepare();
        Playlist current = playlist;
        // Here the current playlist is the field, and the playlist receivers assign the new
        // playlist to it before calling, so this usually compares the service's playlist with the
        // new one, field by field. When they match, the index search below is skipped and only the
        // index copy, the playback state and the hand-over run.
        boolean identicalPlaylist = current == servicePlaylist || (current instanceof Playlist
            && ObjectsCompat.equals(servicePlaylist.name, current.name)
            && ObjectsCompat.equals(servicePlaylist.playlistId, current.playlistId)
            && ObjectsCompat.equals(servicePlaylist.advanceMode, current.advanceMode)
            && ObjectsCompat.equals(servicePlaylist.folder, current.folder)
            && ObjectsCompat.equals(servicePlaylist.shuffleMode, current.shuffleMode)
            && ObjectsCompat.equals(servicePlaylist.sortOrder, current.sortOrder)
            && ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode)
            && ObjectsCompat.equals(servicePlaylist.queue, current.queue)
            && ObjectsCompat.equals(servicePlaylist.items, current.items)
            && ObjectsCompat.equals(servicePlaylist.path, current.path));
        if (!identicalPlaylist)
        {
          // The service is playing some other list, so its playlist is left alone.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's own index is kept when its item still matches the track the service
          // reports as current. Otherwise the new list is searched, first by item equality and
          // then by uri. For example, a current uri X at index 3 in the old list and at index 5 in
          // the new one gives 5.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            currentIndex = -1;
            if (currentItem != null)
            {
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++)
                {
                  if (currentItem.equals(newPlaylist.items.get(i)))
                  {
                    currentIndex = i;
                    break;
                  }
                }
              }
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
          }
          // An index of -1, or one beyond the new list, leaves the new playlist's selection as it
          // was.
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        else
        {
          newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
        }
        // The service's playback state is copied so the list shows playing or paused badges
        // straight away.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Receives the playlist manager's broadcasts. LOADED and EXPANDED both install the pending
   * playlist with repeat off and the current shuffle mode, sync it into the service and refresh
   * the list. LOADED also saves, while EXPANDED leaves saving to the manager and stops the
   * spinner. NOT_LOADED starts an expand, and an expand error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean playlistUpdated = "wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      if (playlistUpdated)
      {
        boolean playlistBound = false;
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // Computed against the old playlist before the field is replaced. A service with no
          // playlist counts as bound, and an unbound service leaves this false, which keeps the
          // later setPlaylist call away from a null service.
          playlistBound = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Podcast36855_PlaylistManager.getPendingPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          updateListAdapter();
          savePlaylist();

          if (playlistBound)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        refreshPlaylist();
      }
      else if ("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistBound = false;
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          playlistBound = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newPlaylist = Podcast36855_PlaylistManager.getPendingPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          updateListAdapter();

          if (playlistBound)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      }
      else if ("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // no action
      }
      else if ("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("wsmr.notredame.book.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles each item's cache record with the disk and with playback. A pinned record whose
   * file is gone is unpinned. A downloaded record is pinned if its file exists and reset to NONE
   * otherwise. Queued items start downloading when the feature is enabled. Playing or streaming
   * marks on non-current tracks become STOPPED, and the current track takes its status from the
   * service. onPostExecute redraws the list when anything changed.
   */
  final class RefreshCacheStatusTask extends AsyncTask<Void, Void, Boolean>
  {
    // Taken on the main thread when the task is made, because onStop and onDestroy null the
    // activity's fields while the loop may still run.
    private final AudioCacheService cacheService = Podcast36855.this.cacheService;
    private final AudioService audioService = Podcast36855.this.audioService;

    public RefreshCacheStatusTask()
    {
      // The task that this one replaces is cancelled, so onStop's cancel reaches every pass.
      if (cacheTask != null)
      {
        cacheTask.cancel(true);
      }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean changed = false;
      if (playlist != null && cacheService != null)
      {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts here, because only existence is checked; setAsRingtone
        // demands a writable mount.
        boolean available = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean enabled = CacheFeatureCheck.isEnabled();

        if (audioService != null)
        {
          boolean isCurrentTrackPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared instead; the
          // status block at 1953 also requires isCurrentTrackPlaylist, so no item here takes
          // playback status.
          AudioItem currentItem = isCurrentTrackPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();

          // isCancelled is checked on every pass, so a cancel from onStop or from a replacing task
          // stops the loop between items.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
              CacheItem.CacheStatus newStatus;

              if (cacheService.isTracked(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                // For example, a pinned record with no file on disk is unpinned, and a DOWNLOADED,
                // unpinned record with its file present becomes pinned. Both count as changes.
                if (cacheItem.pinned)
                {
                  if (!(available && cachedFileExists(cacheItem.filePath)))
                  {
                    cacheService.setPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if (available && cachedFileExists(cacheItem.filePath))
                  {
                    cacheService.setPinned(uri, true);
                  }
                  else
                  {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                if (enabled && status == CacheItem.CacheStatus.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    cacheService.downloadAudio(audioItem.uri, false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                    && (!isCurrentTrackPlaylist || !isCurrentTrack))
                {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentTrackPlaylist && isCurrentTrack)
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    newStatus = CacheItem.CacheStatus.STREAMING;
                  }
                  else
                  {
                    newStatus = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else if (audioService.isPaused())
                {
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                else
                {
                  // A current track that is neither playing nor paused keeps the status it already
                  // has.
                  continue;
                }
                cacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service, only pin and file reconciliation runs; playback marks are
          // left as they are.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (cacheService.isTracked(uri))
              {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  if (available && cachedFileExists(cacheItem.filePath))
                  {
                    continue;
                  }
                  cacheService.setPinned(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                  {
                    continue;
                  }
                  if (available && cachedFileExists(cacheItem.filePath))
                  {
                    cacheService.setPinned(uri, true);
                  }
                  else
                  {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed)
    {
      // The redraw runs only for a task that was not cancelled and found a change, and only while
      // a list exists.
      if (!isCancelled() && changed && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  /**
   * Receives the cache service's broadcasts. Status changes redraw the list. A deletion toasts
   * when the uri belongs to this playlist. A load of either cache file name reruns the
   * reconciliation task. Errors with a message are toasted.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("wsmr.notredame.book.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "wsmr.notredame.book.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && playlist != null)
        {
          playlist.indexOfUri(fromUri);
        }
      }
      else if ("wsmr.notredame.book.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && playlist != null)
        {
          int trackIndex = playlist.indexOfUri(fromUri);
          if (trackIndex != -1)
          {
            Toast.makeText(Podcast36855.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("wsmr.notredame.book.AudioCache.broadcast.LOADED".equals(action))
      {
        // Both the shared file and the section's own file name count, since onStart and the cache
        // bind merge the second into the first.
        String fileName = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");
        if (fileName != null &&
            (fileName.equals(CACHE_FILENAME) || fileName.equals("Podcast36855_cache.dat")))
        {
          cacheTask = new RefreshCacheStatusTask();
          if (cacheTask != null)
          {
            cacheTask.execute();
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("wsmr.notredame.book.AudioCache.broadcast.CANCELLED".equals(action))
      {
        // no action
      }
      else if ("wsmr.notredame.book.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("wsmr.notredame.book.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
        {
          Toast.makeText(Podcast36855.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Receives audio service broadcasts, but ignores all of them unless the service is playing this
   * activity's playlist, so another section's playback never moves this seek bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlaybackActiveForPlaylist())
      {
        return;
      }

      if ("wsmr.notredame.book.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("wsmr.notredame.book.extra.STATE");
        intent.getIntExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("wsmr.notredame.book.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra reads as 0.
          int position = intent.getIntExtra("wsmr.notredame.book.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.formatPosition(position));
        }
      }
      else if ("wsmr.notredame.book.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // No action
      }
      else if ("wsmr.notredame.book.broadcast.TRACK_CHANGED".equals(action))
      {
        // No action
      }
      else if ("wsmr.notredame.book.broadcast.ERROR".equals(action))
      {
        // Playback errors replace the title label's text, and setStatusText keeps them for the
        // instance state.
        String errorMessage = intent.getStringExtra("wsmr.notredame.book.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean statusChanged = "wsmr.notredame.book.SetRingtoneService.RINGTONE_SET".equals(action);
      if (!statusChanged)
      {
        "wsmr.notredame.book.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Needs writable external storage (MEDIA_MOUNTED), a valid index and a non-live item. The
   * ringtone type is refused on a device without a phone radio, and a missing TelephonyManager is
   * treated as a phone. The item, the playlist folder and the type go to SetRingtoneService, which
   * does the work.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    AudioItem audioItem = null;
    String state = Environment.getExternalStorageState();
    boolean available = Environment.MEDIA_MOUNTED.equals(state);

    if (available)
    {
      if (playlist != null)
      {
        if (playlist.isValidIndex(index))
        {
          audioItem = playlist.getItem(index);
        }
        if (audioItem == null)
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }

        if (audioItem.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean mobile = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        if (!mobile && (ringtoneType == (RingtoneManager.TYPE_RINGTONE)))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("wsmr.notredame.book.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("wsmr.notredame.book.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("wsmr.notredame.book.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types used by the request codes; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int typeNameId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeNameId);
  }

  /**
   * Builds one track's context menu from its cache and playback state. A downloadable item that is
   * not local and not yet cached gets download, cancel and stream entries as its status allows. A
   * local or cached item gets play, pause, stop and delete. Both branches add rewind when the
   * service position or the saved progress is above 0. Without a bound cache service, only share
   * can appear.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
    {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null)
    {
      menu.setHeaderTitle(audioItem.title);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (cacheService != null)
    {
      boolean isCurrent;
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.isAvailableLocally()
          && !cacheService.isCached(audioItem.uri))
      {
        if (downloadEnabled)
        {
          CacheItem.CacheStatus downloadStatus;
          // Download is offered unless the item is already queued, downloading, downloaded or
          // playing. Download-and-play is also withheld while it is streaming.
          boolean canDownload = cacheService != null
              && (downloadStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
              && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
              && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
              && downloadStatus != CacheItem.CacheStatus.PLAYING;
          if (canDownload)
          {
            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
            {
              menu.add(DOWNLOAD_AND_PLAY_ID, position, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(DOWNLOAD_ID, position, 0, R.string.audio_context_menu_download);
          }
        }

        boolean isDownloading = cacheService != null
            && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
        if (isDownloading)
        {
          menu.add(DOWNLOAD_CANCEL_ID, position, 0, R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheStatus streamStatus;
        // Stream is offered unless the item is streaming, downloading, downloaded or playing.
        boolean canStream = cacheService != null
            && (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
            && streamStatus != CacheItem.CacheStatus.PLAYING;
        if (canStream)
        {
          menu.add(STREAM_ID, position, 0, R.string.audio_context_menu_stream);
        }

        // For remote items, pause and stop follow the live service state. The local branch below
        // reads the playlist's stored playbackState instead.
        isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(position);
        if (isCurrent && audioService.isPlaying())
        {
          menu.add(PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
        }
        if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
        {
          menu.add(STOP_ID, position, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0)
          {
            menu.add(REWIND_ID, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (cacheService.getProgress(audioItem.uri) > 0)
        {
          menu.add(REWIND_ID, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(position);
        AudioService.PlaybackState playbackState = playlist.playbackState;

        // Play is offered for any track except the current one while it is Playing. Pause also
        // appears during Preparing, and stop appears in every state except Stopped.
        if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
        {
          menu.add(PLAY_ID, position, 0, R.string.audio_context_menu_play);
        }
        if (isCurrent)
        {
          if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
          {
            menu.add(PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
          }
          if (playbackState != AudioService.PlaybackState.Stopped)
          {
            menu.add(STOP_ID, position, 0, R.string.audio_context_menu_stop);
          }
          if (audioService != null && audioService.getPosition() > 0)
          {
            menu.add(REWIND_ID, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (cacheService.getProgress(audioItem.uri) > 0)
        {
          menu.add(REWIND_ID, position, 0, R.string.audio_context_menu_rewind);
        }

        if (audioItem != null && cacheService.isCached(audioItem.uri))
        {
          menu.add(DELETE_ID, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    if (shareEnabled)
    {
      menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void openEpisode(int position)
  {
    // A negative position means no row, so nothing opens.
    if (position < 0)
    {
      return;
    }

    Intent runIntent;

    runIntent = new Intent(Podcast36855.this, Podcast36855_Episode.class);
    runIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    runIntent.putExtra(EXTRA_TRACK_INDEX, position);
    // The playlist travels through the manager's static pending slot. The intent is handed to
    // AdLoadListener for AdBannerLoader.showInterstitial instead of being started here.
    Podcast36855_PlaylistManager.setPendingPlaylist(playlist);
    AdLoadListener adLoadListener = new AdLoadListener(this, runIntent);
    AdBannerLoader.showInterstitial(this, adLoadListener);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return (false);
  }

  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast36855_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Marks a configuration-change teardown; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds the audio service with BIND_AUTO_CREATE only, so the binding alone does not start it.
   * The cache service is started and then bound, so it keeps running after onStop unbinds it. If
   * the cache service is already bound, its file selection is refreshed. The four receivers are
   * registered only when null, which pairs them with the unregister calls in onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // Reread on each start so a change made in PodcastPreferences applies on return.
    streamMode = PodcastPreferences.getPlayMode(this);

    if (!audioBound && !audioBindRequested)
    {
      audioBindRequested = true;
      Intent startIntent = new Intent("wsmr.notredame.book.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      Intent startIntent = new Intent("wsmr.notredame.book.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && cacheService != null)
    {
      cacheService.selectFile(CACHE_FILENAME);
      cacheService.mergeAndDelete("Podcast36855_cache.dat");
    }

    if (cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("wsmr.notredame.book.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("wsmr.notredame.book.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("wsmr.notredame.book.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("wsmr.notredame.book.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("wsmr.notredame.book.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("wsmr.notredame.book.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
      {
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    if (audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("wsmr.notredame.book.broadcast.STATE_CHANGED");
      audioFilter.addAction("wsmr.notredame.book.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("wsmr.notredame.book.broadcast.POSITION_CHANGED");
      audioFilter.addAction("wsmr.notredame.book.broadcast.TRACK_CHANGED");
      audioFilter.addAction("wsmr.notredame.book.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("wsmr.notredame.book.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("wsmr.notredame.book.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("wsmr.notredame.book.Podcast36855.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
  {
    // A swatch colour of -1 leaves the stored toolbar colour unchanged.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must be set before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast36855_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1)
    {
      themeIndex = SectionLabels.getThemeIndex(this);
    }
    boolean wasShowingTrackInfo = false;
    // Restores the track-info state. A pending fetch item also counts as an open dialog, which
    // changes the maximum playlist age passed to loadPlaylist below.
    if (savedInstanceState != null)
    {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
      {
        wasShowingTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the launch carries no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is not ready, a saved playlist is loaded, which turns on the refresh item;
    // otherwise one is built here from the bundled arrays. When the manager is ready, only the
    // flags are recomputed on a fresh start, and a load already in progress shows the spinner.
    if (!Podcast36855_PlaylistManager.isReady(this))
    {
      playlistExpandable = Playlist.hasSaved(Podcast36855.this);
      if (playlistExpandable)
      {
        needRefresh = true;
        // A day is the largest age of a saved playlist that is accepted on a normal start. A
        // restore that had the track-info dialog up passes 0 instead.
        loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Build the playlist directly from the bundled track resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast36855/podcast_playlist_957738_137436_36855";

        builder.buildState = Playlist.PlaylistBuilder.BuildState.PENDING;
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Podcast36855_track_files);
        String[] titles = resources.getStringArray(R.array.Podcast36855_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Podcast36855_track_descriptions);
        String[] typeStrings = resources.getStringArray(R.array.Podcast36855_track_types);

        // The four arrays must all exist and have equal lengths; otherwise items stay null and the
        // build still completes with a timestamp. For example, five files with four types give no
        // items. valueOf throws for a type string that is not an AudioItemType constant.
        build:
        {
          builder.items = null;
          builder.buildState = Playlist.PlaylistBuilder.BuildState.PENDING;
          boolean dataValid = files != null
              && titles != null
              && descriptions != null
              && typeStrings != null
              && files.length == titles.length
              && files.length == descriptions.length
              && files.length == typeStrings.length;
          if (dataValid)
          {
            builder.items = new ArrayList<AudioItem>(files.length);
            int length = files.length;
            for (int i = 0; i < length; i++)
            {
              if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED)
              {
                break build;
              }
              String file = files[i];
              AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(typeStrings[i]);

              AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
              itemBuilder.file = file;
              itemBuilder.title = titles[i];
              itemBuilder.description = descriptions[i];
              itemBuilder.type = type;

              AudioItem audioItem = itemBuilder.build();
              builder.items.add(audioItem);
            }
          }
          builder.timestamp = (System.currentTimeMillis());
          builder.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
        }

        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffle = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = "wsmr.notredame.book.Podcast36855_Episode";

        playlist = builder.build();

        // A list built here is shown at once, with no broadcast round trip.
        updateListAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.hasSaved(Podcast36855.this);
        needRefresh = playlistExpandable;
      }
      if (Podcast36855_PlaylistManager.isLoading(this))
      {
        startRefreshAnimation();
      }
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, parent, AdConfig.AdSlot.CONTENT);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
  }

  /**
   * An empty grantResults means the request was cancelled, so no sound is set. The pending fields
   * are cleared in every case, including codes handled by the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_RINGTONE:
      {
        // If request is cancelled, grantResults is empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case REQUEST_NOTIFICATION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case REQUEST_ALARM:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Transport buttons. Play hands this playlist to the service and starts at its current index, or
   * at 0 when there is no playlist. Prev and next go through the service while it plays this
   * playlist; otherwise they only move the local selection and redraw. Repeat cycles OFF to
   * ONE_TRACK to ALL_TRACKS and back to OFF, with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          Intent startPlayerIntent = new Intent(audioService.playAction(),
              null, this, audioService.getClass());
          startPlayerIntent.putExtra("wsmr.notredame.book.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          startPlayerIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
          startService(startPlayerIntent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.pauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.stopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlaybackActiveForPlaylist())
        {
          Intent prevIntent = new Intent(audioService.prevAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaybackActiveForPlaylist())
        {
          Intent nextIntent = new Intent(audioService.nextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.NextMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
          case OFF:
            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
            String newRepeatModeDisplayText = getString(R.string.repeating_current_song);
            setRepeatMode(newRepeatMode, newRepeatModeDisplayText);
            break;
          case ONE_TRACK:
            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
            newRepeatModeDisplayText = getString(R.string.repeating_all_songs);
            setRepeatMode(newRepeatMode, newRepeatModeDisplayText);
            break;
          case ALL_TRACKS:
            newRepeatMode = Playlist.RepeatMode.OFF;
            newRepeatModeDisplayText = getString(R.string.repeat_is_off);
            setRepeatMode(newRepeatMode, newRepeatModeDisplayText);
            break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, and stores it as REPEAT_MODE in the named
   * preferences file. A single Toast is reused, so quick repeated taps replace its text instead of
   * queueing several toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = newMode;
    }
    SharedPreferences sharedPreferences = getSharedPreferences("wsmr.notredame.book.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Cancels any track-info fetch so its callback does not post to a dead activity, then drops the
   * service reference.
   */
  @Override
  protected void onDestroy()
  {
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The keys written here must match the ones read in onCreate. The dialog's scroll offset is
   * captured only while the dialog is showing; otherwise the last value in trackInfoScrollY is not
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadStreamUri);
    boolean isShowingTrackInfo = showingTrackInfo;
    outState.putBoolean("ShowingTrackInfo", isShowingTrackInfo);
    if (isShowingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * On returning to a screen whose playlist can be saved, the ad loader is reset. An EXPANDED
   * status triggers a new expand and a SAVED status triggers a load no older than a day; any other
   * status does nothing here.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdBannerLoader.reset();
      PlaylistStatus status = Podcast36855_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
}
