package wsmr.notredame.book;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode's audio (from the assets folder given, or its cached file) to shared storage
 * and makes it the ringtone, notification or alarm sound that RINGTONE_TYPE names. Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "wsmr.notredame.book.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            File out = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            try (InputStream in = item.isEmbedded()
                    ? getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri)
                    : new FileInputStream(cache.getCachePath(item.uri));
                    OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    os.write(buffer, 0, n);
                }
            }
            String path = out.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left by an earlier copy to the same path would block the insert.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(table, values));
            result = "RINGTONE_SET";
        } catch (Exception e) {
            // the copy or the registration failed: ERROR
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
