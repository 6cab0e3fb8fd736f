package wsmr.notredame.book;

import android.content.Context;

/** One episode's record in the audio cache. */
public class CacheItem {
    /** The episode's uri, the key of the item. */
    public String filePath = "";
    /** Where the downloaded copy is (or goes). */
    public String cachePath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The copy is downloaded and kept. */
    public boolean pinned;
    /** Stored playback position in ms, -1 when none. */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int label;

        CacheStatus(int label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            return context.getString(label);
        }
    }
}
