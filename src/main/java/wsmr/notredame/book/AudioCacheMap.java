/*
 * Keeps the download state of episodes in memory, keyed by uri, and writes it to a file and reads
 * it back. Getters answer for untracked keys with defaults and add nothing, while every setter
 * creates the item first. Every access to the item table holds the map's monitor. Status changes
 * reach the status listener after that lock is released. Saving and loading share the class lock,
 * so a save and a load never overlap.
 */
package wsmr.notredame.book;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsmr.notredame.book.CacheItem.CacheStatus;

/**
 * Cache items by episode uri. Saved as a plain data file: an int count, then per item its uri,
 * cache path, status name, pinned flag and position.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once per change into a local, so it may be swapped while a change is being reported.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers must hold the monitor. The key becomes the new item's filePath, which merge and save
     * read back.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An untracked key gets CacheItem.empty() and stays untracked.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** Tracked and downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    /** Tells the status listener when the status changes. */
    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs outside the lock and only when the status really changed, so setting
        // the same status twice reports once.
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 tells an untracked key apart from any stored progress.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheStatus status) {
        // Progress is stored first, so a listener told of the status sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).pinned = downloaded;
    }

    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.cachePath : "";
    }

    public synchronized void setCachePath(String key, String path) {
        obtain(key).cachePath = path;
    }

    /** A file in the cache folder named after the uri's last segment, prefixed by the uri's hash. */
    public String createCachePath(String key) {
        // Cuts off the query and fragment: "a/b/ep 1.mp3?t=5" becomes "a/b/ep 1.mp3".
        String name = key.replaceAll("[?#].*", "");
        // Keeps what follows the last slash, or the whole string when there is none, and turns
        // other characters into underscores, so "ep 1.mp3" becomes "ep_1.mp3". A uri ending in a
        // slash leaves an empty name.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the full uri goes in front, so uris that share a file name get different
        // names unless their hashes collide.
        return new File(getCacheFolder(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** The app's cache folder on external storage. */
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/wsmr.notredame.book/cache/audio").getPath();
    }

    /** Copies what other has set (path, status, position, pinned) over the items of this map. */
    public void merge(AudioCacheMap other) {
        // The other map's items are copied under its lock and applied under this one, so the two
        // locks are never held together.
        List<CacheItem> changes;
        synchronized (other) {
            changes = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem change : changes) {
                CacheItem item = obtain(change.filePath);
                // Only set fields win. An empty path, a NONE status, a negative progress or a
                // false pinned flag in other leaves this map's value, so merge can set pinned here
                // but never clear it.
                if (change.cachePath.length() > 0) item.cachePath = change.cachePath;
                if (change.status != CacheStatus.NONE) item.status = change.status;
                if (change.progress >= 0) item.progress = change.progress;
                if (change.pinned) item.pinned = true;
            }
        }
    }

    /** Reads a saved map. A download cut short by the last run is queued again. */
    static synchronized AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less reads no items, and an unknown status name makes valueOf
            // throw.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(in.readUTF());
                item.cachePath = in.readUTF();
                item.status = CacheStatus.valueOf(in.readUTF());
                if (item.status == CacheStatus.DOWNLOADING) item.status = CacheStatus.QUEUED;
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    static synchronized void save(AudioCacheMap map, File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // The map's lock is held while writing, so the count matches the items that follow it.
            synchronized (map) {
                out.writeInt(map.items.size());
                for (CacheItem item : map.items.values()) {
                    out.writeUTF(item.filePath);
                    out.writeUTF(item.cachePath);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.pinned);
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }
}
