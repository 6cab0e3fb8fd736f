package wsmr.notredame.book;

/** Read access to the audio cache, by episode uri. */
public interface AudioCacheManager {
    int getProgress(String fileName);

    CacheItem.CacheStatus getStatus(String fileName);
}
