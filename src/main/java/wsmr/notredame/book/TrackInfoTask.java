package wsmr.notredame.book;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a TrackInfo in the background and hands it to its receiver on the main thread. A
 * cancelled task hands nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final TrackInfoReceiver receiver;

    protected TrackInfoTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        receiver.onTrackInfoReceived(trackInfo);
    }

    /** The title and bitrate (kbit/s) that r read from its source. */
    static TrackInfo fromMetadata(MediaMetadataRetriever r) {
        String title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        return new TrackInfo(0, 1, 0, 0, 0, bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000,
                title == null ? "" : title);
    }

    static void release(MediaMetadataRetriever r) {
        try {
            r.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
