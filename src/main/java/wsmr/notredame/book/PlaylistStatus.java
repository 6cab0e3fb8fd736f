package wsmr.notredame.book;

/** What the playlist manager is doing or last did. */
public enum PlaylistStatus {
    NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
