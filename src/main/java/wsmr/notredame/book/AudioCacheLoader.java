/*
 * Runs as a queued background service that reads a saved audio cache file and registers the loaded
 * map with AudioCacheService. It answers with a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package wsmr.notredame.book;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/** Loads the cache file FILENAME from the files folder and registers it under that name. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("wsmr.notredame.book.extra.FILENAME");
        File file = getFileStreamPath(name);
        String result = "LOADED";
        // A missing file registers nothing and gets its own reply.
        if (!file.exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                AudioCacheService.registerCacheMap(name, AudioCacheMap.load(file));
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("wsmr.notredame.book.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("wsmr.notredame.book.extra.FILENAME", name);
        // MERGE_AND_DELETE is passed back unchanged for the receiver of the reply to act on, and
        // is false when the request had none.
        reply.putExtra("wsmr.notredame.book.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("wsmr.notredame.book.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
