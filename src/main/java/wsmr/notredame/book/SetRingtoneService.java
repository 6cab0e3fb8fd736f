/*
 * Runs on the IntentService worker thread: it reads the episode and the sound type from the
 * intent, picks the matching shared folder, fills MediaStore columns, inserts a media row, streams
 * the audio into it and makes that row the default for the type. On Android 10 and later the media
 * store places the file and the bytes go through the content resolver; before that the file is
 * written straight into the public directory and its path goes in DATA. Any exception leaves the
 * result ERROR, and one local broadcast is sent either way.
 */
package wsmr.notredame.book;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
        // Stays ERROR unless every step, up to setting the default uri, completes.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than ringtone or notification, not only TYPE_ALARM, lands in the
            // alarms folder.
            String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The copy is named by the last path segment of the item's uri, so a uri ending in
            // /ep.mp3 gives ep.mp3, and that extension also drives the guessed MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (scoped) {
                // Since Android 10 the media store makes the file in shared storage and names its path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            } else {
                // Before scoped storage the folder may not exist yet, and the FileOutputStream
                // below needs it.
                copy.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            }
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            ContentResolver resolver = getContentResolver();
            // Embedded items are read from assets under the AUDIO_FOLDER extra; all others from
            // the path that the audio_cache.dat map holds for the uri.
            try (InputStream in = item.isEmbedded()
                    ? getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri)
                    : new FileInputStream(cache.getCachePath(item.uri))) {
                // The row is inserted only after the source opened, so a source that fails to open
                // leaves no media entry.
                Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream os = scoped ? resolver.openOutputStream(sound) : new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read signals the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                }
                // Runs after the output stream has closed, so the default points at a fully
                // written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            }
            result = "RINGTONE_SET";
        } catch (Exception e) {
            // the copy or the registration failed: ERROR
        }
        // The action is the prefix plus RINGTONE_SET or ERROR; with CATEGORY_DEFAULT added, a
        // receiver's filter must also list that category to match.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
