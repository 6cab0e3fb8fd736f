package wsmr.notredame.book;

/** Told when an item of an AudioCacheMap changes its status. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
