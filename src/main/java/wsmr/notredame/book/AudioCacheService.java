/*
 * Runs a background service that keeps one current AudioCacheMap of audio download entries and
 * does the slow work by starting other services: FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. Those services report back through local broadcasts, and four inner
 * receivers turn each report into status changes on the map and into the service's own AudioCache
 * broadcasts for clients. A static registry of maps by cache name lets a map outlive one service
 * instance and be found by name when saving. Dirty tracking compares lastChangeTime with
 * lastSaveTime. The activeDownloads counter decides when the foreground notification is dropped
 * and a save is attempted. onCreate must run before any broadcast, because it creates
 * broadcastManager.
 */
package wsmr.notredame.book;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wsmr.notredame.book.CacheItem.CacheStatus;

/**
 * Client calls from AudioCacheManager are forwarded to the map held in audioCache. Background work
 * is started with intents, and its results come back asynchronously through the receivers
 * registered in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Obtained in onCreate. Used to create the notification channel and to update the download
     * notification from progress broadcasts.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
     * the text and the progress values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stays null until onCreate, so every broadcast helper and receiver registration depends on
     * onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Epoch milliseconds copied from saveStartTime when the saver confirms a save. Example: a save
     * starts at 900, a change lands at 1000, and the save is confirmed; lastSaveTime becomes 900,
     * which is below 1000, so the cache stays dirty.
     */
    private long lastSaveTime;
    /**
     * Set in startSave just before the saver starts. It becomes lastSaveTime only on a matching
     * SAVED reply.
     */
    private long saveStartTime;
    /**
     * Stamped by cacheStatusListener and by the loader receiver after a load or a merge.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String savingFileName; // filename for current save cache file / request
    private String loadingFileName; // cache file currently being loaded
    /**
     * A cache name waiting to be loaded, where the empty string means none. The saver receiver
     * starts its load once the running save ends. startLoad and the loader receiver clear it when
     * that name is loaded.
     */
    private String pendingFileName = "";
    /**
     * Optional outside listener that gets every status change after the local broadcast has gone
     * out. Null means there is no such listener.
     */
    private StatusListener statusListener;
    /**
     * Keys of downloads this instance has started or seen reported as downloading. It is set back
     * to null rather than left empty, so each removal path checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started through startDownload that have not yet finished, been cancelled
     * or failed. Each finishing path decrements it and clamps it at zero. When it reaches zero,
     * the service saves if dirty and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Static, so registered maps survive across service instances and can be found by name. It is
     * created lazily in registerCacheMap, and it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns deletions driven by the map into DELETED or ERROR broadcasts. Each map adopted by
     * selectCache or by a merge gets this callback attached.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(
                final String key,
                final String path,
                final boolean success) {
            if (success)
                // Successfully deleted.
                broadcastDeleted(key, path);
            else {
                // Can't delete.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in the order they are written, so deleteCallback is already assigned
     * when this map is built. onCreate attaches the status listener afterwards.
     */
    AudioCacheMap audioCache = new AudioCacheMap(deleteCallback);
    /**
     * The name under which audioCache is saved, which is also used to tag downloads. The empty
     * string means no cache has been named yet.
     */
    private String currentFileName = "";

    /**
     * Any status change on the current map passes through here, so stamping lastChangeTime is what
     * makes hasPendingChanges report the cache as dirty.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(
                final String key,
                final CacheStatus status) {
            // Item status changed. Mark change time and broadcast.
            lastChangeTime = System.currentTimeMillis();

            // The status travels as the enum constant's name string, so a receiver can turn it
            // back into a value with CacheStatus.valueOf.
            Intent intent = new Intent();
            intent.setAction("wsmr.notredame.book.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("wsmr.notredame.book.extra.STATUS", status.name());
            intent.putExtra("wsmr.notredame.book.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    // Static request saving.
    static void requestSave(
            final Context context,
            final AudioCacheService service) {
        // A null context makes the call do nothing, whether or not the service is running.
        if (context == null) return;
        // A running instance checks hasPendingChanges directly. Otherwise the service is started
        // with SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand falls back to
        // currentFileName. In a freshly created instance lastChangeTime and lastSaveTime are both
        // 0, so nothing is saved.
        if (service != null)
            // Use already running service to save cache if cache needs it.
            service.saveIfChanged();
        else {
            // Need to send command to start service and (if needed) save cache.
            Intent intent = new Intent("wsmr.notredame.book.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("wsmr.notredame.book.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    // Register (or unregister, with map being null) named cache map.
    public static void registerCacheMap(
            final String cacheName,
            final AudioCacheMap map) {
        // An empty or null cacheName is ignored. A null map removes the entry, since
        // ConcurrentHashMap cannot store null.
        if (cacheName == null || cacheName.length() <= 0) return;
        // Created on first use, so getCacheMap returns null until some map has been registered.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null)
            if (map != null)
                cacheMaps.put(cacheName, map);
            else
                cacheMaps.remove(cacheName);
    }

    /**
     * Saves the current map under currentFileName only when it is dirty. If no name is selected
     * yet, startSave drops the request because the name is empty.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFileName, audioCache);
        }
    }

    // Mark cache name as not found in shared preferences.
    private static void markNotFound(final Context context, final String cacheName) {
        // Empty names are ignored. The flag is stored as "notfound_" followed by the name, in the
        // private preferences file that mergeAndDelete reads.
        if (cacheName == null || cacheName.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean("notfound_" + cacheName, true);
                // apply() writes to disk asynchronously, but the new value can be read back from
                // these preferences right away.
                prefsEditor.apply();
            }
        }
    }

    /**
     * A second request for the name already being saved is dropped, so repeated calls during one
     * save start only one saver. A request for a different name replaces savingFileName, and from
     * then on replies for the earlier name no longer match and are ignored.
     */
    private void startSave(final String cacheName, final AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0
            && map != null
            && !cacheName.equals(savingFileName)) {
            // Not already saving or requested cacheName.
            // Start intent service to save specified cache to file. Register cache map to allow background service to access when saving.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so it can be found by
            // that name when the save runs.
            registerCacheMap(cacheName, map);
            intent.putExtra("wsmr.notredame.book.extra.FILENAME", cacheName);
            savingFileName = cacheName;
            // The start time is recorded rather than the finish time, so changes made while the
            // save runs still count as unsaved afterwards.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later, a service started this way has to call startForeground soon
            // after it starts. On older releases this is a plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under cacheName yet, a fresh map becomes current right away and is
     * registered, and a load is started to fill it. Otherwise the registered map is adopted, its
     * callbacks are pointed at this service, and when mergeChanges is set the old current map's
     * changes are merged into it first.
     */
    private void selectCache(
            final String cacheName,
            final boolean mergeChanges) {
        AudioCacheMap map = getCacheMap(cacheName);
        // If not found
        if (map == null) {
            // The fresh map stays empty until the loader reports LOADED. The loader receiver then
            // calls selectCache again with merging, finds this same registered map, and so skips
            // the merge.
            audioCache = new AudioCacheMap(deleteCallback);
            audioCache.statusListener = cacheStatusListener;

            registerCacheMap(cacheName, audioCache);
            // The result arrives in AudioCacheLoaderReceiver. startLoad ignores the call if this
            // name is already loading.
            startLoad(cacheName);
        }
        else {
            // The callbacks are attached again because onDestroy detaches them from the map, which
            // stays in the static registry after the instance that used it is gone.
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;

            // If found and we want to merge changes
            // with current cache, do a one-time merge
            // of changes in audioCache into map.
            if (mergeChanges && audioCache != null && map != audioCache) {
                map.merge(audioCache);
            }

            audioCache = map;
        }
        // Set last in both branches, so downloads started afterwards are tagged with the new name.
        currentFileName = cacheName;
    }

    /**
     * The cache counts as dirty when a status change happened after the last confirmed save started.
     * lastSaveTime is set only when the saver reports SAVED for the name being saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" must match the channel that onCreate creates on Android O
        // and later.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    // Get existing cache map or null.
    public static AudioCacheMap getCacheMap(String cacheName) {
        // Returns null for an empty name, a null name, or before any map has been registered.
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(cacheName);
        return null;
    }

    /**
     * Always saves the current map, whatever map is registered under cacheName, because startSave
     * registers audioCache under that name.
     */
    private void queueSave(final String cacheName) {
        startSave(cacheName, audioCache);
    }

    /**
     * A small set is enough here, since it holds only in-flight download keys. It is created on
     * first use because removal paths set it back to null when it empties.
     */
    private void addPendingDownload(final String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileName);
    }

    // AudioCacheManager methods... to be used by AudioCacheService clients.
    // These methods all work on current AudioCacheMap stored in audioCache
    // and are ignored when audioCache is null.

    @Override
    public final int getProgress(final String fileName) {
        // Returns -1 when no map is current, for example after onDestroy.
        return audioCache != null ? audioCache.getProgress(fileName) : -1;
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message. It is used when the reply
     * has no usable text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("wsmr.notredame.book.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.notredame.book.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    public final void setProgress(
            final String fileName,
            final int progress) {
        if (audioCache != null)
            audioCache.setProgress(fileName, progress);
    }

    public final void setProgressWithStatus(
            final String fileName,
            final int progress,
            final CacheStatus status) {
        if (audioCache != null)
            audioCache.setProgress(fileName, progress, status);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.notredame.book.extra.FROM_URI", fromUri);
        intent.putExtra("wsmr.notredame.book.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStatus(final String fileName, final CacheStatus status) {
        if (audioCache != null)
            audioCache.setStatus(fileName, status);
    }

    public final boolean downloadAudio(final String fileName, final boolean autoplay) {
        return startDownload(fileName, false, autoplay, null);
    }

    public final boolean startDownload(final String fileName, final boolean overwrite, final boolean autoplay, final PendingIntent pendingAutoplay) {
        // A repeat request for a key already pending returns true without starting a second
        // download or raising the counter again.
        if (isPendingDownload(fileName))
            return true; // already started this download

        if (audioCache != null && fileName != null && fileName.length() > 0) {
            // A key the map records as cached is trusted only if its file still exists. If the
            // file is gone, the code falls through and downloads it again.
            if (!overwrite && audioCache.isCached(fileName)) {
                // File is already marked as downloaded.
                String cachePath = audioCache.getCachePath(fileName);
                if (new File(cachePath).exists()) {
                    // File exists, proceed as normal.
                    audioCache.setStatus(fileName, CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("wsmr.notredame.book.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("wsmr.notredame.book.extra.FROM_URI", fileName);
                    intent.putExtra("wsmr.notredame.book.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(intent);

                    // This path returns true without starting a download, touching activeDownloads
                    // or entering the foreground.
                    return true;
                }
            }

            // When the feature is unavailable, nothing is queued and the method returns false.
            boolean feature_available = CacheFeatureCheck.isAvailable();
            if (feature_available) {
                // Feature is available. Mark audio file as queued.
                audioCache.setStatus(fileName, CacheStatus.QUEUED);

                // Download into cache folder.
                final File cacheDir = new File(audioCache.getCacheFolder());
                // The result of mkdirs is ignored. It returns false when the folder already
                // exists, and the download can then still proceed.
                cacheDir.mkdirs();
                // The new path is stored on the map and read back for the intent, so the map and
                // the downloader agree on where the file goes.
                String cachePath = audioCache.createCachePath(fileName);

                // For now, share fileName and cachePath in two spots.
                audioCache.setCachePath(fileName, cachePath);

                // Start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("wsmr.notredame.book.extra.FROM_URI", fileName);
                intent.putExtra("wsmr.notredame.book.extra.TO_PATH", audioCache.getCachePath(fileName));
                intent.putExtra("wsmr.notredame.book.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("wsmr.notredame.book.extra.AUTOPLAY", autoplay);
                // The download is tagged with the current cache name, so the receiver can tell
                // whether a reply belongs to the current map after a switch.
                intent.putExtra("wsmr.notredame.book.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("wsmr.notredame.book.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplay != null)
                        intent.putExtra("wsmr.notredame.book.extra.AUTOPLAY_INTENT", pendingAutoplay);
                intent.putExtra("wsmr.notredame.book.extra.OVERWRITE", overwrite);

                // Get mime types that aren't to be accepted
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // HTML responses are rejected, so an error page served in place of the audio is
                // not stored as audio.
                unacceptableMimeTypes.add("text/html");

                // Call intent service with unacceptable mime types.
                intent.putStringArrayListExtra("wsmr.notredame.book.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every increment here is matched by one decrement when the download's reply ends
                // in DOWNLOADED, CANCELLED or ERROR, or in the matching updater replies.
                ++activeDownloads;
                // The same notification id is reused for the progress updates in
                // FileDownloaderReceiver, so those updates replace this notification instead of
                // adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // From this point on, isPendingDownload makes repeat calls for this key return
                // early, until a reply removes the key.
                addPendingDownload(fileName);
                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheStatus getStatus(final String fileName) {
        // Reports NONE when no map is current.
        return audioCache != null
                ? audioCache.getStatus(fileName)
                : CacheStatus.NONE;
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("wsmr.notredame.book.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.notredame.book.extra.FROM_URI", fromUri);
        intent.putExtra("wsmr.notredame.book.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setPinned(
            final String fileName,
            final boolean isPinned) {
        // Pinning is stored as the map's downloaded flag, the same flag that the DOWNLOADED
        // handler and deletion set.
        if (audioCache != null)
            audioCache.setDownloaded(fileName, isPinned);
    }

    final void startLoad(final String fileName) {
        // A request for the name already loading is ignored. loadingFileName is cleared when a
        // LOADED for the current name arrives, and on CANCELLED, FILE_NOT_FOUND or ERROR for the
        // loading name.
        if (fileName != null && fileName.length() > 0
            && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("wsmr.notredame.book.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // Starting the load satisfies a queued request for the same name, so the saver
            // receiver will not start the load a second time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    final void broadcastErrorMessage(final String fileName, final String message) {
        Intent intent = new Intent();
        intent.setAction("wsmr.notredame.book.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.notredame.book.extra.ERROR_MESSAGE", message);
        intent.putExtra("wsmr.notredame.book.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Merge and delete prefixed cache.
    public final void mergeAndDelete(final String fileName) {
        boolean bLoadIt = true;
        if (fileName.length() > 0) {
            // Skip caches already marked as not found.
            if (fileName.length() > 0) {
                // Names flagged by markNotFound, after an earlier FILE_NOT_FOUND or a completed
                // merge, are skipped, so a missing or already merged file is not asked for again.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null)
                    bLoadIt = !preferences.getBoolean("notfound_" + fileName, false);
            }

            // The current name is never merged into itself. The loader's reply carries
            // MERGE_AND_DELETE and is handled in AudioCacheLoaderReceiver.
            if (bLoadIt && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("wsmr.notredame.book.extra.FILENAME", fileName);
                loaderIntent.putExtra("wsmr.notredame.book.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    // Switch the current cache to the given file, loading it if it isn't registered yet.
    public final void selectFile(final String fileName) {
        // Empty names are ignored, and so is selecting the name that is already current.
        if (fileName.length() <= 0) return;
        if (audioCache != null) {
            if (fileName.equals(currentFileName)) return;
            // With no current name, the unnamed map's changes are offered to the new name's map
            // through selectCache's merge.
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(fileName, true);
                return;
            }
            // Example: with "a" current, selecting "b" registers and saves the map as "a", then
            // selects "b" without merging, because those changes belong to "a".
            registerCacheMap(currentFileName, audioCache);
            queueSave(currentFileName);
        }
        // When audioCache is null, as after onDestroy, nothing is saved and the name is selected
        // directly.
        selectCache(fileName, false);
    }

    // Is download currently in progress (or at least awaiting the
    // service to download it -- might not yet have started when this
    // method is called).
    final boolean isPendingDownload(final String fileName) {
        // Null-safe for both the set and the key. A key is pending from startDownload or a
        // DOWNLOADING report until one of its finishing replies removes it.
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    // Cancel a pending and/or in-progress download.
    public final void cancelDownload(final String fileName) {
        if (audioCache != null && fileName != null && fileName.length() > 0) {
            final CacheStatus status = audioCache.getStatus(fileName);
            // Only queued or running downloads get a cancel request. The downloader's CANCELLED
            // reply then sets the status and counts the download down.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("wsmr.notredame.book.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("wsmr.notredame.book.extra.FROM_URI", fileName);
                intent.putExtra("wsmr.notredame.book.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("wsmr.notredame.book.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    // Delete file. Different from mark as non-downloaded, as it actually deletes the file.
    public final boolean deleteCachedFile(final String fileName) {
        // Returns false for an empty key, a missing map, an unavailable feature, or a key the map
        // does not record as cached.
        if (audioCache == null || fileName == null || fileName.length() <= 0
                || !CacheFeatureCheck.isAvailable()
                || !audioCache.isCached(fileName))
            return false;
        final String path = audioCache.getCachePath(fileName);
        // With no recorded path there is nothing to delete, and the method returns true without
        // changing anything.
        if (path == null || path.length() <= 0)
            return true;
        // A file that is already missing is treated as deleted at once. No DELETED broadcast is
        // sent on this path.
        if (!new File(path).exists()) {
            // Doesn't exist in the first place. Mark as not downloaded.
            audioCache.setDownloaded(fileName, false);
            audioCache.setStatus(fileName, CacheStatus.READY);
            return true;
        }
        // The map is kept for the callback, which may run after onDestroy has cleared audioCache.
        final AudioCacheMap map = audioCache;
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    // Successfully deleted... mark as non-downloaded.
                    map.setDownloaded(fileName, false);
                    map.setStatus(fileName, CacheStatus.READY);
                    broadcastDeleted(fileName, path);
                }
                else {
                    // Can't delete...
                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The return value does not report the outcome. Success or failure reaches clients only as
        // a DELETED or ERROR broadcast from the callback.
        task.execute(path);
        return true;
    }

    // Simple getters for AudioCacheManager.

    public final CacheItem getCacheItem(final String fileName) {
        // Returns an empty item rather than null when no map is current.
        return audioCache != null ? audioCache.getItem(fileName) : CacheItem.empty();
    }

    public final boolean isTracked(final String fileName) {
        return audioCache != null ? audioCache.isTracked(fileName) : false;
    }

    public final boolean isCached(final String fileName) {
        return audioCache != null ? audioCache.isCached(fileName) : false;
    }

    public final String getCachePath(final String fileName) {
        return audioCache != null ? audioCache.getCachePath(fileName) : "";
    }

    // Broadcast methods.

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("wsmr.notredame.book.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.notredame.book.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("wsmr.notredame.book.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("wsmr.notredame.book.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    // Service lifecycle...

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder that holds this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This comes first, because the receiver registrations below and every broadcast helper
        // use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        // Create the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, together with no lights, vibration or badge, keeps the ongoing
            // download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced, so this instance never writes into it or hangs its
        // listener on it.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteCallback);
        }
        audioCache.statusListener = cacheStatusListener;

        // Set up downloader service receiver.
        if (downloaderReceiver == null) {
            // These actions match what FileDownloaderReceiver handles. Only DEFAULT-category
            // intents get through, which is why every broadcast sent here adds that category.
            IntentFilter filter = new IntentFilter("wsmr.notredame.book.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.PROGRESS");
            filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.CANCELLED");
            filter.addAction("wsmr.notredame.book.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Set up saver service receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("wsmr.notredame.book.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("wsmr.notredame.book.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("wsmr.notredame.book.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSave is never skipped as a
                // duplicate.
                savingFileName = ""; // not saving right now
            }
        }

        // Set up loader service receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("wsmr.notredame.book.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("wsmr.notredame.book.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("wsmr.notredame.book.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("wsmr.notredame.book.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = ""; // not loading right now
            }
        }

        // Receives replies from the updater, which writes downloads into cache files other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("wsmr.notredame.book.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("wsmr.notredame.book.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("wsmr.notredame.book.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its field cleared, so the null checks in onCreate
        // apply to any later instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = ""; // unknown state
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = ""; // unknown state
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save and "unbind" cache maps
        saveIfChanged();

        // Detaching stops the map, which outlives this instance in cacheMaps, from calling into a
        // destroyed service. selectCache attaches them again for a later instance.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteCallback = null;
        }
        // From here on, every manager method falls back to its empty result.
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // onStartCommand

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {

        String action = intent.getAction();
        if (action.equals("wsmr.notredame.book.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        }
        else if (action.equals("wsmr.notredame.book.AudioCache.action.SAVE_CACHE")) {
            // Save cache, optionally only if it has changed.
            String fileName = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");
            // Falls back to the current name. If both are empty, startSave drops the request.
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED, the save always runs. With it, the save runs only when
            // hasPendingChanges is true.
            if (!intent.getBooleanExtra("wsmr.notredame.book.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                queueSave(fileName);
        }
        else if (action.equals("wsmr.notredame.book.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        }
        else if (action.equals("wsmr.notredame.book.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("wsmr.notredame.book.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("wsmr.notredame.book.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("wsmr.notredame.book.extra.AUTOPLAY", false);
            // Optional. When it is null, startDownload simply leaves AUTOPLAY_INTENT out of the
            // downloader intent.
            PendingIntent pendingAutoplay = intent.getParcelableExtra("wsmr.notredame.book.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingAutoplay);
        }
        else if (action.equals("wsmr.notredame.book.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI"));
        }
        // Not recreated by the system after being killed unless there are pending start intents to
        // deliver.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(
            final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true means the platform calls onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    // Broadcast receiver for file downloads.

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each reply is accepted either when it is tagged with the current cache name or when the
         * current map tracks its key. Counting down activeDownloads happens only for downloads
         * this instance counted, which are current-tagged or pending ones.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            boolean isCurrentFileName = false;

            // A missing tag leaves isCurrentFileName false. The reply is then handled only if the
            // current map tracks the key.
            String fileName = intent.getStringExtra("wsmr.notredame.book.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName))
                isCurrentFileName = true;

            if ("wsmr.notredame.book.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFileName || audioCache.isTracked(fromUri))) {
                    String path = intent.getStringExtra("wsmr.notredame.book.extra.TO_PATH");
                    audioCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Added here as well, so a download reported running is counted as pending
                    // even if startDownload did not add it.
                    addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("wsmr.notredame.book.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("wsmr.notredame.book.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("wsmr.notredame.book.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("wsmr.notredame.book.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || audioCache.isTracked(fromUri)) {
                        String path = intent.getStringExtra("wsmr.notredame.book.extra.TO_PATH");
                        audioCache.setDownloaded(fromUri, true);
                        audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        // Autoplay fires only when the request asked for it and supplied a
                        // PendingIntent. A cancelled PendingIntent is silently skipped.
                        if (intent.getBooleanExtra("wsmr.notredame.book.extra.AUTOPLAY", false)) {
                            final PendingIntent pending_intent = intent.getParcelableExtra("wsmr.notredame.book.extra.AUTOPLAY_INTENT");
                            if (pending_intent != null) {
                                try {
                                    pending_intent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }

                        // Worked out before the key is removed below. Once it is removed,
                        // isPendingDownload would always return false.
                        boolean doDecrement = isCurrentFileName || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);


                        if (doDecrement) {
                            --activeDownloads;

                            // The last finishing download saves the map if it is dirty and removes
                            // the foreground notification. Clamping at zero keeps extra replies
                            // from driving the counter negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply tagged with another cache name goes to the updater, which writes the
                    // result into that cache's file. This can happen as well as the update above
                    // when the current map also tracks the key.
                    if (!isCurrentFileName) {
                        String path = intent.getStringExtra("wsmr.notredame.book.extra.TO_PATH");
                        if ( fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // Queue UPDATE into this cache map.
                            Intent updaterIntent = new Intent("wsmr.notredame.book.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copy these precious extras.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("wsmr.notredame.book.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("wsmr.notredame.book.extra.KEY", fromUri);
                            updaterIntent.putExtra("wsmr.notredame.book.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("wsmr.notredame.book.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFileName || audioCache.isTracked(fromUri))) {
                    long bytesTransferred = intent.getLongExtra("wsmr.notredame.book.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("wsmr.notredame.book.extra.TOTAL_BYTES", 0);

                    String msg = "";
                    String file = intent.getStringExtra("wsmr.notredame.book.extra.TO_PATH");
                    if (file != null) {
                        msg = file;
                        // Only the file name is shown. Example: "/data/cache/a.mp3" becomes
                        // "a.mp3". Backslashes are used only when no slash is present.
                        int lastSeparator = msg.lastIndexOf('/');
                        if (lastSeparator < 0) lastSeparator = msg.lastIndexOf('\\');
                        if (lastSeparator >= 0) {
                            msg = msg.substring(lastSeparator + 1);
                        }
                    }

                    // The byte counts are cast to int for the progress bar, and the third argument
                    // false makes it a determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(msg)
                            .setProgress((int) bytesTotal, (int) bytesTransferred, false)
                            .build();
                    // Reuses the foreground notification's id, so the ongoing notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("wsmr.notredame.book.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFileName || audioCache.isTracked(fromUri))) {
                    audioCache.setStatus(fromUri, CacheStatus.CANCELLED);

                    // Only downloads this instance counted are counted down, which avoids
                    // decrementing for a key it never incremented.
                    if (isCurrentFileName || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("wsmr.notredame.book.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("wsmr.notredame.book.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFileName || audioCache.isTracked(fromUri))) {
                    audioCache.setStatus(fromUri, CacheStatus.ERROR);

                    // A reply with its own message is forwarded with the key. Without one, a
                    // generic error with an empty FILE extra is sent.
                    String msg = intent.getStringExtra("wsmr.notredame.book.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("wsmr.notredame.book.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("wsmr.notredame.book.extra.ERROR_MESSAGE", msg).putExtra("wsmr.notredame.book.extra.FROM_URI", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // Broadcast generic error.
                        broadcastError();
                    }

                    if (isCurrentFileName || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Broadcast receiver for audioCache saver intent service responses.

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("wsmr.notredame.book.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileNameSaved = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                // Replies for a name other than the one being saved are ignored. lastSaveTime is the
                // time the save started, so a change made while it ran stays unsaved. A load
                // queued in pendingFileName is started only after the save finishes, on any outcome.
                if (fileNameSaved != null && fileNameSaved.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("wsmr.notredame.book.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("wsmr.notredame.book.extra.FILENAME", fileNameSaved);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    // If a new path was queued for loading, start loading it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("wsmr.notredame.book.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileNameCancelled =  intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and a
                // later saveIfChanged tries again.
                if (fileNameCancelled != null && fileNameCancelled.equals(savingFileName)) {
                    broadcastCancelled(fileNameCancelled);
                    savingFileName = "";

                    // If a new path was queued for loading, start loading it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("wsmr.notredame.book.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileNameSaving = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                // As with a cancel, the cache stays dirty after an error, so the next
                // saveIfChanged retries.
                if (fileNameSaving != null && fileNameSaving.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // If a new path was queued for loading, start loading it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    // Broadcast receiver for audioCache loader intent service responses.

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED with MERGE_AND_DELETE folds an old cache into the current one. A plain LOADED is
         * acted on only for the current name. The failure replies clear loadingFileName only when
         * they match it, except during a merge.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("wsmr.notredame.book.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Handle merge and delete flag (a loading action only)
                    if (intent.getBooleanExtra("wsmr.notredame.book.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false; // serves as "found"

                        if (fileName != null && fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                            // Example: with "new" current, mergeAndDelete("old") loads "old". The
                            // loaded map takes the current changes, becomes audioCache registered
                            // under "new", the file "old" is deleted and flagged not found, and
                            // "old" is dropped from the registry.
                            AudioCacheMap found_map = getCacheMap(fileName);
                            if (found_map != null) {
                                merged = true;

                                if (found_map != null) {
                                    found_map.deleteCallback = deleteCallback;
                                    found_map.statusListener = cacheStatusListener;
                                    if (found_map != audioCache && audioCache != null) {
                                        found_map.merge(audioCache);
                                    }
                                    audioCache = found_map;

                                    // Re-register this cache map globally (now current).
                                    registerCacheMap(currentFileName, audioCache);
                                }

                                // Delete the merged cache file.
                                File audioPath = getFileStreamPath(fileName);
                                final String absolute_path = audioPath.getAbsolutePath();
                                if (audioPath.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // Result is ignored.
                                        }});
                                    task.execute(absolute_path);
                                }
                                // Flagged so that mergeAndDelete never tries to load this name
                                // again.
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove merged map from cache maps.
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Removed after the re-registration under currentFileName,
                                        // so the same map stays reachable only under the current
                                        // name.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }

                        if (merged) {
                            // Broadcast loaded, as if loaded, after a merge and delete.
                            // Marks the merged map as changed, so hasPendingChanges turns true and
                            // the next saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // Select and broadcast
                        if (fileName.equals(currentFileName)) {
                            // The loaded map is registered by then, so selectCache adopts it and
                            // merges into it whatever the in-memory map collected during the load.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Marks the merged result as dirty, so the next saveIfChanged writes
                            // it back.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = ""; // mark as finished
                        }
                    }
                }
            }
            else if ("wsmr.notredame.book.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = ""; // mark as finished
                }
            }
            else if ("wsmr.notredame.book.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                // Handle merge and delete flag (a loading action only)
                if (intent.getBooleanExtra("wsmr.notredame.book.extra.MERGE_AND_DELETE", false)) {
                    // Mark as not found, so that we won't try again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {

                    // If we failed while trying to load fileName (and not create it).
                    broadcastError();

                    loadingFileName = ""; // mark as finished
                }
            }
            else if ("wsmr.notredame.book.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName =  intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");

                // Merge and delete errors are not reported.
                if (!intent.getBooleanExtra("wsmr.notredame.book.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; // mark as finished
                }
            }
        }

    }

    /**
     * Handles replies from the updater, which applies downloads to cache files that were not
     * current when they finished, and turns them into the same client broadcasts and counting a
     * direct download gets.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("wsmr.notredame.book.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Just treat this for all intents the same as DOWNLOADED actions.
                String fileName = intent.getStringExtra("wsmr.notredame.book.extra.KEY");

                if (fileName != null && fileName.length() > 0) {
                    String path = intent.getStringExtra("wsmr.notredame.book.extra.PATH");
                    // The extras copied from the downloader reply carry the autoplay request here.
                    if (intent.getBooleanExtra("wsmr.notredame.book.extra.AUTOPLAY", false)) {
                        final PendingIntent pending_intent
                                = intent.getParcelableExtra("wsmr.notredame.book.extra.AUTOPLAY_INTENT");
                        if (pending_intent != null) {
                            try {
                                pending_intent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }
                    // When the downloader reply was already handled for a key tracked in the
                    // current map, that key was removed from the pending set there. This then
                    // takes the else branch and only sends the broadcast again.
                    if (isPendingDownload(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fileName, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(fileName, path);
                }
            }
            else if ("wsmr.notredame.book.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName =  intent.getStringExtra("wsmr.notredame.book.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    // A cancelled update only counts the download down. No status change or
                    // broadcast is sent.
                    if (isPendingDownload(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("wsmr.notredame.book.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName =  intent.getStringExtra("wsmr.notredame.book.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    // A failed update is counted down the same way, with no error broadcast.
                    if (isPendingDownload(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
