package wsmr.notredame.book;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen for the Podcast36855 playlist. It binds to the audio and cache services
 * while started and mirrors their state in its controls and menus.
 */
public class
	Podcast36855_Episode extends AndromoActivity {
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.NavigationHelper navChecker = new AndromoActivity.NavigationHelper();
	private MenuItem gotoItem, downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * -1 means this class was not found in the section list.
	 */
	int activityIndex = -1;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText, currentTimeText, totalTimeText;
	private View controlsView;
	/**
	 * -1 means no track is loaded. The value is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	// Boolean "flags" representing the service's state
	private boolean audioBound = false, audioBindPending = false;
	private boolean cacheBound = false, cacheBindPending = false;

	// Controls visibility or color
	private boolean showShareItem = false;
	private boolean statusVisible;
	private int accentColor = -536870913, toolbarColor;

	// Default to streaming unless told otherwise
	private PlayMode playMode = PlayMode.STREAM;

	// Downloads are allowed
	private static boolean cachingEnabled = true;

	private final Handler handler  = new Handler();
	private Podcast36855_Episode.PlayClickListener playClickListener  = new Podcast36855_Episode.PlayClickListener();
	private Podcast36855_Episode.PauseClickListener pauseClickListener = new Podcast36855_Episode.PauseClickListener();

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Could be streaming or downloading, depending on preference
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Keeps this screen and the audio service on one playlist. If the screen already has a
	 * playlist, the service's empty or idle playlist is replaced by it, or an equal copy held by
	 * the service is adopted. If the screen has none, the service's playlist is adopted only when
	 * this screen owns it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binderService) {
			ServiceBinder binder = (ServiceBinder) binderService;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
			refreshProgress();

			// If we already have a playlist, sync it with the service.
			//  Otherwise, take the service's current playlist.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					// playerType 2 marks the playlist as set by this kind of player. The broadcast
					// handler and the ownership check in the else branch only react when the type
					// is 2.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's copy of the same playlist.
					playlist = servicePlaylist;
				} else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
					&& (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
					&& (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
					// The service's playlist is idle, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// The blink starts only when the service is paused on the very item this screen
				// shows, so a pause on another track never makes this clock blink.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && (item.isSameTrack(audioService.getCurrentItem()))) {
							startStatusBlink();
						}
					}
				}
			} else {
				// Get the playlist from the service, if it's available.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						String activityClassName = Podcast36855_Episode.this.getClass().getName();
						// Ownership is accepted on an exact class-name match, or when this class
						// name contains the playlist's ownerName.
						if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
							// Only grab the current playlist from the service
							//  if it belongs to this activity.
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected (ComponentName className) {
			audioBound = false;
			audioService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("wsmr.notredame.book.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("wsmr.notredame.book.extra.STATE");
				int playerType = intent.getIntExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("wsmr.notredame.book.extra.CURRENT_ITEM");
				// Determine if the track is the current one of this playlist.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(currentItem.isSameTrack(playlist.getCurrentItem()))) {

					// The STATE extra must be the exact name of a PlaybackState constant. Enum
					// valueOf throws on a null or unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Update the player controls
					updateControls(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshProgress();
						stopStatusBlink();
						CacheItem.CacheStatus status = getStatusOr(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
						showCacheStatus(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopStatusBlink();
						CacheItem.CacheStatus status = getStatusOr(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
						showCacheStatus(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();
						// Show "buffering" while a remote track that is not cached is preparing.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && item.isRemote()) {
								if ((cacheService == null) || (!cacheService.isCached(item.uri))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}

				} else {
					// The new state belongs to a playlist other than this one
					resetProgress();
					updateControls(false);
					stopStatusBlink();
				}

			} else if ("wsmr.notredame.book.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("wsmr.notredame.book.extra.FILE");
				if (isCurrentFile(filename)) {

					// Update the seek bar and time text
					int seekPosition = intent.getIntExtra("wsmr.notredame.book.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
					}

					// Update the cache
					if (cacheService != null) {
						cacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("wsmr.notredame.book.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now-playing text.
			} else if ("wsmr.notredame.book.broadcast.TRACK_CHANGED".equals(action)) {
				// Jump to the new track
				int track = intent.getIntExtra("wsmr.notredame.book.extra.TRACK_INDEX", -1);
				if (track != trackIndex) {
					loadTrack(track);
				}
			} else if ("wsmr.notredame.book.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected (ComponentName className, IBinder binderService) {
			ServiceBinder binder = (ServiceBinder) binderService;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// These two file names must match the ones checked by the LOADED broadcast
				// handler, or menu refreshes after a cache load will be missed.
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast36855_cache.dat");
				if (playlist != null) {
					// Update the cache status for the currently loaded item
					//  of the currently loaded activity's playlist.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// Update the progress/progress bar for the currently loaded item
						//  of the currently loaded activity's playlist, if the audioService
						//  is not playing that item.
						boolean isServicePlaying =
						  ((audioService != null) &&
						  (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						    (audioService.currentTrack == trackIndex));
						if (!isServicePlaying) {
							restoreProgress(item.uri);
						}
					}
					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected (ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("wsmr.notredame.book.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");
				// Only the two cache files set on bind count. A LOADED broadcast for any other
				// file is ignored.
				if ((filename != null) && ((filename.equals("audio_cache.dat") || (filename.equals("Podcast36855_cache.dat"))))) {
					// One of the caches has been loaded -- refresh the menu to
					// make sure the download buttons are visible (or not).
					updateDownloadItems();
				}
			} else if ("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateDownloadItems();
				}
			} else if ("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"wsmr.notredame.book.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Hide the download progress bar -- it is no longer in use.
					hideDownloadProgress();
					// Refresh the download menu items.
					updateDownloadItems();
					// Update the local cache status.
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					if (fromUri != null && cacheService != null && playlist != null) {
						// Get the playing position
						int playingPosition;
						if (audioService != null) {
							playingPosition = audioService.getPosition();
						} else {
							// -1 means no position is known. The status is then stored without
							// overwriting the saved position.
							playingPosition = -1;
						}
						// Store the status as DOWNLOADED, together with the
						//  playing position if there is one.
						if (playingPosition != -1) {
							cacheService.setProgressWithStatus(fromUri, playingPosition, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("wsmr.notredame.book.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(context.getString(R.string.status_deleted));
					// After a few seconds, update the buttons and caching status
					if (handler != null) {
						// Waits 4500 ms so the "deleted" message stays readable before it is
						// replaced by the real status.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// A service that is playing or paused takes priority over the
								// stored cache status, because deleting the cached copy does not
								// stop a running player.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}
								updateDownloadItems();
							}
						}, 4500);
					}

					// Display a toast as well.
					Toast.makeText(Podcast36855_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("wsmr.notredame.book.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadItems();
				}
			} else if ("wsmr.notredame.book.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("wsmr.notredame.book.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadItems();
				}
			} else if ("wsmr.notredame.book.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("wsmr.notredame.book.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("wsmr.notredame.book.extra.STATUS");
					if (statusString != null) {
						// As with PlaybackState, the STATUS extra must be a CacheStatus constant
						// name, or valueOf throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateDownloadItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("wsmr.notredame.book.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// If the link is the one we are looking at, show the status and progress bar
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long bytesDownloaded = intent.getLongExtra("wsmr.notredame.book.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("wsmr.notredame.book.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown. Only the byte count is shown
					// then, and the progress bar is left untouched.
					if (bytesTotal > 0) {
						showStatus(TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Set the progress bar
						int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
						// Both values go through the same conversion, so progress and max share
						// one unit and their ratio holds.
						int max = TimeFormatter.toProgressUnits(bytesTotal);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// Hide the progress bar if the download is complete
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatus(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadItems();
				}

			} else if ("wsmr.notredame.book.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadItems();
				}

			} else if ("wsmr.notredame.book.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("wsmr.notredame.book.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadItems();
				}

			}
		}
	}

	/**
	 * Each tick shows or hides the current-time text and flips statusVisible for the next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service is playing. It stops on pause or
	 * stop, or when onStop nulls seekBar, and refreshProgress starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Don't run if there's no seek bar or playback
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean servicePlayingThis =
					(((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrack == trackIndex));

				// If the item is the one loaded, keep the seek bar updated.
				if (servicePlayingThis) {
					int pos = audioService.getPosition();
					// A position of 0 or less is shown as the start of the track.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatPosition(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Delay time (in milliseconds) before the progress is re-checked
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void applyColor(int color) {

		// -1 means: take the contrast color of the toolbar theme. If the theme attribute does not
		// resolve (0), accentColor keeps its current value.
		if (color == -1) {
			int toolbarColorResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarColorResId != 0) {
				int themeColor = ThemeUtils.resolveColor(this, toolbarColorResId);
				accentColor = ThemeUtils.getContrastColor(themeColor);
			}
		} else {
			accentColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns "" when no playlist or item is loaded. Every receiver first requires a non-empty
	 * URI, so "" never matches a broadcast.
	 */
	private String getCurrentFile() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}

	// Gets the cached status for a file, if the cache service is bound.
	//  If there is none, returns the status passed in.
	private CacheItem.CacheStatus getStatusOr(String filename, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus newStatus = (cacheService != null)
				? cacheService.getStatus(filename)
				: CacheItem.CacheStatus.NONE;
		if (newStatus == CacheItem.CacheStatus.NONE) {
			newStatus = status;
		}
		return newStatus;
	}

	// Returns the current seek bar progress, or 0 if the seek bar is not available
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Empty or null names never match, even when no track is loaded.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}

	// True if the service has this playlist loaded and is on this track.
	private boolean isCurrentTrackActive() {
		return (((audioService != null) && (playlist != null)) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrack == trackIndex));
	}

	// Returns true if the current episode is part of the playlist in the audio service.
	//  This isn't for specifics -- it just lets us know whether to hide buttons, etc.
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	// Returns true if the file can be downloaded (i.e. it is not queued, downloading,
	//  downloaded or playing).
	private boolean isDownloadable(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		return ((status != CacheItem.CacheStatus.QUEUED) &&
				(status != CacheItem.CacheStatus.DOWNLOADING) &&
				(status != CacheItem.CacheStatus.DOWNLOADED) &&
				(status != CacheItem.CacheStatus.PLAYING));
	}

	// True if we have sent in a request to download the file but it has not finished
	private boolean isDownloadPending(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = cacheService.getStatus(filename);
		return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
	}

	// Start the audio service and either attempt to bind to it or just update the progress, if bound.
	private void startAndBindAudio (Intent serviceIntent) {
		startService(serviceIntent);
		// audioBindPending stops a second bindService call before onServiceConnected arrives.
		if (!audioBound) {
			audioBindPending = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}

	/**
	 * Adds the item only when its id is not in the menu yet.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(ContextMenu.NONE, id, ContextMenu.NONE, stringResId);
		}
	}

	private void pausePlayback() {
		// Pause acts only when the service is on this playlist and track. The cache status is set
		// to PAUSED before the pause command is sent.
		if (isCurrentTrackActive()) {
			if (cacheService != null) {
				// Mark the file as paused in the cache.
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("wsmr.notredame.book.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	// Starts playback of the current track, streaming or downloading it
	//  according to the given mode.
	private void startPlayback(PlayMode mode) {
		// If there is no current playlist, then there's nothing to play.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (audioService != null) {
				// Hand our playlist to the service.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				if (item.isLocal() || item.isEmbedded()) {
					// The item can be played directly.
					Intent serviceIntent = new Intent("wsmr.notredame.book.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("wsmr.notredame.book.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
					// Get the item's seek position, if any
					int seekTo = getSeekPosition();
					serviceIntent.putExtra("wsmr.notredame.book.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekTo);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);

					// Start the Audio Service and bind to it
					startAndBindAudio(serviceIntent);

				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (cacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					// If the item is already in cache, we won't be downloading
					if (cacheService.isCached(item.uri)) {
						// File already exists in cache -- run the audio service
						Intent serviceIntent = new Intent("wsmr.notredame.book.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("wsmr.notredame.book.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
						// Get the item's seek position, if any
						int seekTo = getSeekPosition();
						serviceIntent.putExtra("wsmr.notredame.book.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.uri, seekTo);
						// The label says STREAMING only when the service is already streaming this
						// same file. Otherwise it says PLAYING.
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheItem.CacheStatus.STREAMING
								: CacheItem.CacheStatus.PLAYING);

						// Start the Audio Service and bind to it
						startAndBindAudio(serviceIntent);

					// Otherwise, did the user select to stream?
					} else if (mode == PlayMode.STREAM) {
						Intent serviceIntent = new Intent("wsmr.notredame.book.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("wsmr.notredame.book.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
						// Get the item's seek position, if any
						int seekTo = getSeekPosition();
						serviceIntent.putExtra("wsmr.notredame.book.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.uri, seekTo);
						// The label says PLAYING only when the service is already playing this
						// file from the cache. Otherwise it says STREAMING.
						showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
								? CacheItem.CacheStatus.PLAYING
								: CacheItem.CacheStatus.STREAMING);

						// Start the Audio Service and bind to it
						startAndBindAudio(serviceIntent);

					// Otherwise, check if it is allowed to be downloaded.
					} else if (isDownloadable(item.uri)) {
						// Store the position and start the download.
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {

							// When the cache feature is unavailable, a storage error is shown and
							// no download starts.
							if (CacheFeatureCheck.isAvailable()) {
								cacheService.setProgress(item.uri, getSeekPosition());
								if (!cacheService.downloadAudio(uri, true)) {
									// Failed to start the download.
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	// Resets the seek bar and sets the current time text to "0:00"
	private void resetProgress() {
		// Try getting the seek bar if it's not set yet
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Shows the stored playback position of the episode, if the cache has one.
	private void restoreProgress(String filename) {
		// The stored position is shown only when it is above 0. Otherwise the seek bar keeps
		// whatever it showed before.
		int seekPosition = (cacheService != null) ? cacheService.getProgress(filename) : 0;
		if (seekPosition > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
			}
		}
	}

	//
	// Refreshes the progress bar and the current and total time (if needed)
	//

	private void refreshProgress () {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		// Determine if the service is playing this track of this playlist.
		boolean servicePlayingThis =
			((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.currentTrack == trackIndex);

		// Shows the stored cache position when the service is not prepared or is on another
		// playlist or track. The service's live position is used only for this exact track.
		if (!audioService.isPrepared() || !servicePlayingThis) {
			// Show the stored position from the cache, if any.
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if ((cacheService != null) && (item != null)) {
				int seekPosition = cacheService.getProgress(item.uri);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		} else {
			// Get the total duration from the service
			seekBar.setMax(audioService.getDuration());

			int seekPosition = audioService.getPosition();

			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			// Set the total duration text
			int duration = audioService.getDuration();
			setTotalTimeText((duration > 0) ? TimeFormatter.formatPosition(duration) : "0:00");

			if (audioService.isPlaying()) {
				// Delay time (in milliseconds) before the progress is re-checked
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// Listen for the user moving the seek bar and change the time when it happens.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags act here, so the setProgress calls made by this class never
				// seek. The position is saved to the cache even when this track is not playing,
				// and startPlayback later reads it back from the seek bar.
				if (fromUser && audioService != null) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(progress);
					}

					// Change the current time
					setCurrentTimeText(TimeFormatter.formatPosition(progress));
					if (cacheService != null) {
						cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) { }

			@Override
			public void onStopTrackingTouch(SeekBar bar) { }
		});
		// Make the correct button visible
		updateControls(audioService.isPlaying() && servicePlayingThis);
	}

	// Loads the title and other information from the given track.
	private void loadTrack (int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;

				String title = item.title;
				String description = item.description;
				String dateString = "";

				// If the date contains anything at all, turn it into a relative date.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date nowDate = new Date();
					if (d != null) {
						// Relative date with a resolution of one minute. A date
						// DateParser cannot read is shown as the raw string.
						dateString = DateUtils.getRelativeTimeSpanString(
							d.getTime(),
							nowDate.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Show track number / total tracks
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (textView != null) {
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText((description == null) ? getString(R.string.no_description) : description);
				}

				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					// Display the artist, if available.
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the section for the artist.
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				updateStatusFor(item.uri);

				// If the file is NOT downloading,
				//  hide the download progress in case it was showing
				boolean isDownloading =
					(cacheService != null) && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (!isDownloading) {
					hideDownloadProgress();
				}

				restoreProgress(item.uri);

				// Set the total time text/seek bar max if we have it
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// item.duration is multiplied by 1000 to match the seek bar's units. A
						// duration of 95 gives a max of 95000.
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoItem();
				updateDownloadItems();

				// Update the playback controls for the service's current state.
				if (audioService != null) {
					updateControls(audioService.isPlaying());

					// Same state handling as the STATE_CHANGED broadcast, so a freshly loaded
					// track shows the service's current state at once.
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshProgress();
						stopStatusBlink();
						CacheItem.CacheStatus status = getStatusOr(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
						showCacheStatus(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopStatusBlink();
						CacheItem.CacheStatus status = getStatusOr(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
						showCacheStatus(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();
						// Show "buffering" while a remote track that is not cached is preparing.
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if ((item != null) && item.isRemote()) {
								if ((cacheService == null) || (!cacheService.isCached(item.uri))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				String section = "Podcast (" + SectionLabels.getLabel(this, activityIndex) + ")";
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics (){
		return getString(R.string.Podcast36855_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics (){
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Parent class names for the hierarchy navigation

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish runs before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		// Finish the activity
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids 11 to 19 must match those added in onCreateContextMenu. Every handled id returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Podcast36855.DOWNLOAD_AND_PLAY_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Build the intent that plays the episode once the download is complete.
						int requestCode = RequestCodeGenerator.next();
						PendingIntent afterIntent = Podcast36855.buildPlayPendingIntent (this, playlist, trackIndex, audioItem.title, requestCode);
						// Download and play afterward
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, afterIntent);
						} else {
							// When the cache service is not bound, the same download request is
							// sent as a start command with the autoplay intent attached.
							Intent intent = new Intent("wsmr.notredame.book.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("wsmr.notredame.book.extra.FROM_URI", getCurrentFile());
							intent.putExtra("wsmr.notredame.book.extra.AUTOPLAY", true);
							intent.putExtra("wsmr.notredame.book.extra.AUTOPLAY_INTENT", afterIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case Podcast36855.STREAM_ID:
				startPlayback(PlayMode.STREAM);
				break;
			case Podcast36855.PLAY_ID:
				startPlayback(playMode);
				break;
			case Podcast36855.PAUSE_ID:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case Podcast36855.STOP_ID:
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("wsmr.notredame.book.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case Podcast36855.REWIND_ID:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case Podcast36855.DOWNLOAD_ID:
				// Use the cache service, not the audio service, for downloads.
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("wsmr.notredame.book.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("wsmr.notredame.book.extra.FROM_URI", getCurrentFile());
					intent.putExtra("wsmr.notredame.book.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case Podcast36855.DOWNLOAD_CANCEL_ID:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case Podcast36855.DELETE_ID:
				// Use the cache service, not the audio service, for deleting files.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("wsmr.notredame.book.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("wsmr.notredame.book.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Podcast36855_activity_title);

		// Inflate the episode controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID lets the inflated layout keep its own root id instead of taking one
			// from the stub.
			controlStub.setInflatedId(View.NO_ID);
			View view = controlStub.inflate();
			if (view == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Find this activity's position in the section list, for analytics
		if (activityIndex == -1) {
			int arrayResId;

			// A single class array is searched, and the i <= 0 bound limits the loop to one pass.
			// activityIndex stays -1 when no entry matches.
			int[] arrays = new int[] { R.array.activity_000_classes};

			for (int i = 0; (i < arrays.length) && (i <= 0); i++) {
				arrayResId = arrays[i];

				activityIndex = -1;

				String[] arrayContents = getResources().getStringArray(arrayResId);
				String packageName = getPackageName() + ".";

				for (int j = 0, n = arrayContents.length; j < n; j++) {
					String fullClassName = packageName + arrayContents[j];

					// Each entry is prefixed with the package name. Entry "Podcast36855" becomes
					// "wsmr.notredame.book.Podcast36855" and matches, so activityIndex is set to
					// its position.
					if ("wsmr.notredame.book.Podcast36855".equals(fullClassName)) {
						activityIndex = j;
						break;
					}
				}
			}
		}

		// If there's a saved instance of the track position, use it for the track index.
		if (savedInstanceState != null) {
			// The restored index is later used by onStart to load the track, after the playlist
			// has been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36855_PlaylistManager.getPendingPlaylist();
				loadTrack(track);
			}
		}

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout, AdConfig.AdSlot.CONTENT);

		// Allow the volume controls to adjust the media stream during playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			// super may have filled the menu already. addMenuItem skips ids that are already
			// present, so entries are never duplicated.
			return;
		}

		// 11 = download and play, 12 = download, 13 = cancel download, 14 = stream, 15 = play, 16 = pause, 17 = stop, 18 = rewind, 19 = delete
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, the menu shows only its header.
		if ((cacheService == null) || (playlist == null)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		// Determine if allowed to download
		boolean isDownloadable = (audioItem != null) && audioItem.isRemote() && !(cacheService.isCached(getCurrentFile()));

		if (isDownloadable) {
			// If the player is allowed to download, add the download and download and play items
			if (cachingEnabled && isDownloadable(getCurrentFile())) {
				// Download and play
				addMenuItem(menu, Podcast36855.DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);

				// Download
				addMenuItem(menu, Podcast36855.DOWNLOAD_ID, R.string.audio_context_menu_download);
			}

			// Allow cancel download if there is a pending download
			if (isDownloadPending(getCurrentFile())) {
				addMenuItem(menu, Podcast36855.DOWNLOAD_CANCEL_ID, R.string.audio_context_menu_cancel_download);
			}

			// Allow stream if the status is not streaming, downloading, downloaded, playing or paused
			String filename = getCurrentFile();
			CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
			boolean isStreamable = (cacheService != null) &&
					(status != CacheItem.CacheStatus.STREAMING) &&
					(status != CacheItem.CacheStatus.DOWNLOADING) &&
					(status != CacheItem.CacheStatus.DOWNLOADED) &&
					(status != CacheItem.CacheStatus.PLAYING) &&
					(status != CacheItem.CacheStatus.PAUSED);
			if (isStreamable) {
				addMenuItem(menu, Podcast36855.STREAM_ID, R.string.audio_context_menu_stream);
			}

			// Allow pause if it's these controls that are playing the audio
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, Podcast36855.PAUSE_ID, R.string.audio_context_menu_pause);
			}

			// Allow stop if this one is playing or paused
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, Podcast36855.STOP_ID, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// If nothing is playing, add a play option.
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, Podcast36855.PLAY_ID, R.string.audio_context_menu_play);
			}
		} else {
			// Allow play if it's not currently the selected audio playing
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, Podcast36855.PLAY_ID, R.string.audio_context_menu_play);
			}
			// Allow pause if it's these controls that are playing the audio
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, Podcast36855.PAUSE_ID, R.string.audio_context_menu_pause);
			}

			// Allow stop if this one is playing or paused
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, Podcast36855.STOP_ID, R.string.audio_context_menu_stop);
			}
		}

		// Allow rewind if the seek bar has progress
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, Podcast36855.REWIND_ID, R.string.audio_context_menu_rewind);
		}

		// Allow delete if the file is downloaded
		if (cacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, Podcast36855.DELETE_ID, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Hide the share button if that part of the menu was not requested
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The extra flag is passed to the parent's own onCreateOptionsMenu overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout, AdConfig.AdSlot.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {

			// Change the activity intent.
			setIntent(intent);

			// Attempt to get the playlist
			Playlist savedPlaylist = Podcast36855_PlaylistManager.getPendingPlaylist();
			// The current playlist is kept when the manager has none. A missing TRACK_INDEX (-1)
			// leaves the shown track unchanged.
			if (savedPlaylist != null) {
				playlist = savedPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.download:
				// Use the cache service, not the audio service, for downloads.
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("wsmr.notredame.book.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("wsmr.notredame.book.extra.FROM_URI", getCurrentFile());
					intent.putExtra("wsmr.notredame.book.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				// Use the cache service, not the audio service, for deleting files.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent intent = new Intent("wsmr.notredame.book.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("wsmr.notredame.book.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				// A current index of -1 means the playlist has no current track, and a toast
				// explains it.
				int messageId = 0;
				if (playlist != null) {
					int track = playlist.getCurrentIndex();
					if (track != -1) {
						loadTrack(track);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("wsmr.notredame.book.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.share:
				String text = "";
				// If the playlist has no item at trackIndex, shareText ends up as "". Only a
				// missing playlist keeps the screen title.
				String shareText = getTitle().toString();

				// Share the selected podcast
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasTime = ((date != null) && (date.length() > 0));

						// If the title has additional data, tack it on in parentheses
						if (hasArtist || hasAlbum || hasTime) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasTime) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime (this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasTime) {
									Date d = DateParser.parse(date);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime (this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasTime) {
								// With only a date, no comma comes before it.
								Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime (this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}

						title += " ";
						title += audioItem.uri;
						text = title;
					}
					shareText = text;
				}

				// Put the message in the intent
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				return true;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int audioTrackIndex = playlist.getCurrentIndex();
				// "Go to current track" is shown only when the service has this playlist and its
				// current index differs from the track on screen.
				boolean enable = (isActive && (audioTrackIndex != -1) && (audioTrackIndex != trackIndex));
				gotoItem.setVisible(enable);
			} else {
				gotoItem.setVisible(false);
			}
		}

		if (cachingEnabled && cacheService != null && playlist != null) {
			// Hide or show as needed.
			boolean enable;
			String uri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null) &&
					audioItem.isRemote() &&
					(!cacheService.isCached(uri));

			// Show or hide the download button.
			if (downloadItem != null) {
				enable = isDownloadable && isDownloadable(uri);
				downloadItem.setVisible(enable);
			}

			// Show or hide the cancel download button.
			if (cancelDownloadItem != null) {
				enable = isDownloadable && isDownloadPending(uri);
				cancelDownloadItem.setVisible(enable);
			}
			// Show or hide the delete button.
			if (deleteItem != null) {
				enable = cacheService.isCached(getCurrentFile());
				deleteItem.setVisible(enable);
			}
		} else {
			// Hide items for downloading
			if (downloadItem != null) {
				downloadItem.setVisible (false);
			}

			// Hide the cancel download button.
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			// Hide the delete button.
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// trackIndex is stored under "Track", which onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get the saved playlist if we don't have it already.
		if (playlist == null) {
			playlist = Podcast36855_PlaylistManager.getPendingPlaylist();
		}
		// If we have a playlist, load the track.
		//  (If the track index wasn't assigned, the one from the intent takes over.)
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		// The play mode is read again on every start, so a preference change takes effect after
		// returning from the preferences screen.
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent audioIntent = new Intent("wsmr.notredame.book.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("wsmr.notredame.book.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after unbinding.
		// BIND_IMPORTANT raises its priority while this screen is bound.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("wsmr.notredame.book.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast36855_cache.dat");
		}
		// Set up the receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("wsmr.notredame.book.broadcast.STATE_CHANGED");
			filter.addAction("wsmr.notredame.book.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("wsmr.notredame.book.broadcast.POSITION_CHANGED");
			filter.addAction("wsmr.notredame.book.broadcast.TRACK_CHANGED");
			filter.addAction("wsmr.notredame.book.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast36855_Episode.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("wsmr.notredame.book.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.PROGRESS");
			filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.CANCELLED");
			filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.LOADED");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.DELETED");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.CANCELLED");
			filter.addAction("wsmr.notredame.book.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast36855_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		refreshProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving happens before unbinding, because cacheService is set to null just below.
		AudioCacheService.requestSave(this, cacheService);

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These views are cleared on stop, so they are looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int darkColor, int contrastColor) {
		// -1 means no dark color is available. The backgrounds are left unchanged, but the
		// contrast color is still applied.
		if (darkColor != -1) {
			toolbarColor = darkColor;

			// Set the control area color
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor (toolbarColor);
			}

			// Set the header color
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(contrastColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// Updates the "Cache Status" box so that it displays the correct information.
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY show no text in the status box.
			if ((status == CacheItem.CacheStatus.STOPPED) ||
				(status == CacheItem.CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showStatus(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	// Starts blinking the current time, unless it is already blinking.
	private void startStatusBlink() {
		// The running flag keeps the blink runnable from being posted twice.
		if (blinkTimer != null) {
			BlinkTimer timer = blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	// Stops blinking and leaves the current time visible.
	private void stopStatusBlink() {
		// Stopping the blink also makes the current-time text visible, because the blink may have
		// left it hidden.
		if (blinkTimer != null && currentTimeText != null) {
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Shows/hides the "Go To Current Track" menu item
	private void updateGotoItem() {
		if (gotoItem != null) {
			boolean wasVisible = gotoItem.isVisible();
			boolean isVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every broadcast.
			if (wasVisible != isVisible) {
				gotoItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			// The whole controls area acts like the visible button. It pauses while playing and
			// plays otherwise.
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Syncs the download, cancel and delete menu items with the cache state. The menu is
	 * invalidated only if at least one of them changed.
	 */
	private void updateDownloadItems() {
		boolean shouldInvalidate = false;
		if (cacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}

		} else {
			// Update download item visibility
			String filename = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = (audioItem != null) && audioItem.isRemote() &&
					(!cacheService.isCached(filename));

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean showDownloadButtons = isDownloadable && isDownloadable(filename);
				if (isVisible != showDownloadButtons) {
					downloadItem.setVisible (showDownloadButtons);
					shouldInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this shows cancel only for DOWNLOADING, not for
				// QUEUED.
				boolean showDownloadButtons = isDownloadable &&
						(cacheService != null && cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
				if (isVisible != showDownloadButtons) {
					cancelDownloadItem.setVisible(showDownloadButtons);
					shouldInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean showDeleteButton = cacheService.isCached(getCurrentFile());
				if (isVisible != showDeleteButton) {
					deleteItem.setVisible(showDeleteButton);
					shouldInvalidate = true;
				}
			}
		}
		if (shouldInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * With no cache service bound, the status box is left unchanged.
	 */
	private void updateStatusFor(String filename) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(filename);
			showCacheStatus(status);
		}
	}

}
