package wsmr.notredame.book;

/** Gets the result of a CurrentTask. */
public interface TrackInfoReceiver {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
