package wsmr.notredame.book;

/**
 * What a live stream's status page or a track's metadata says about the track playing.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    /** Arguments in the order of a status page line; bitrate in kbit/s. */
    public TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "nothing known"; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
