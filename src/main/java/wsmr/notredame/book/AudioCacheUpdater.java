/*
 * Runs as a queued foreground service that records a finished download in a cache and saves it. It
 * edits the map registered with AudioCacheService when there is one, so anything holding that map
 * sees the change. Otherwise it works on a copy loaded from the file, or on a new map when there
 * is no file.
 */
package wsmr.notredame.book;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered
 * map, else its file) and saves that cache.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "SAVED";
        try {
            String name = intent.getStringExtra("wsmr.notredame.book.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("wsmr.notredame.book.extra.KEY");
            File file = getFileStreamPath(name);
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            // The path and pinned flag are set before the status, so a status listener sees a
            // complete item.
            map.setCachePath(key, intent.getStringExtra("wsmr.notredame.book.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheMap.save(map, file);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("wsmr.notredame.book.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH among them, is echoed in the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
