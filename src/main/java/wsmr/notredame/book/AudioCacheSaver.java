/*
 * Runs as a queued foreground service that writes one registered cache map to its file and reports
 * SAVED or ERROR by local broadcast. The static notification builder is shared with
 * AudioCacheUpdater, so both show the same ongoing download icon while they work.
 */
package wsmr.notredame.book;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/** Writes the cache map registered under FILENAME to that file in the files folder. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must call startForeground.
        startForeground(2, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, where requests are handled one at a time in arrival order.
        String name = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result = "SAVED";
        try {
            // A name with no registered map is turned into an exception, so it takes the same
            // ERROR path as a failed write.
            if (map == null) throw new IllegalStateException(name);
            AudioCacheMap.save(map, getFileStreamPath(name));
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("wsmr.notredame.book.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the file name, so a listener can tell which cache was saved.
        reply.putExtra("wsmr.notredame.book.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
