package wsmr.notredame.book;

/** What the play button does with a remote episode that is not cached: stream it, or download it first. */
public enum PlayMode {
    STREAM, DOWNLOAD
}
