/*
 * Runs on the AsyncTask background thread, pointing a MediaMetadataRetriever at the first uri
 * given and turning its title and bitrate into a TrackInfo through the base class, which delivers
 * it.
 */
package wsmr.notredame.book;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote track; TrackInfo.empty() when it cannot be read. */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // A failure to read the source surfaces as a RuntimeException, caught below as
            // TrackInfo.empty().
            r.setDataSource(uris[0], new HashMap<String, String>());
            return fromMetadata(r);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            release(r);
        }
    }
}
