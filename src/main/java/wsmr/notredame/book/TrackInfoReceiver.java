package wsmr.notredame.book;

/** Gets the result of a TrackInfoTask. */
public interface TrackInfoReceiver {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
