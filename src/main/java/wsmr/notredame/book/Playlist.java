package wsmr.notredame.book;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import java.util.List;

/**
 * An ordered list of episodes with the track that is current in it. The playlist manager saves it
 * as "Podcast36855_playlist.json" in the app's files folder.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL }

    public enum NextMode { MANUAL }

    public String name, playlistId, folder, sortOrder, path, ownerClassName, ownerName;
    public AdvanceMode advanceMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Play order by index, when one is set. */
    public List<Integer> queue;
    public List<AudioItem> items;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    public static class PlaylistBuilder {
        public enum BuildState { PENDING, CANCELLED, COMPLETE }

        public String folder, playlistId;
        public AdvanceMode advanceMode;
        public ShuffleMode shuffle;
        public RepeatMode repeatMode;
        public List<AudioItem> items;
        public long timestamp;
        public BuildState buildState;
        private final Class<?> owner;

        /** The context's class becomes the playlist's owner. */
        public PlaylistBuilder(Context context) {
            owner = context.getClass();
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.folder = folder;
            p.playlistId = playlistId;
            p.advanceMode = advanceMode;
            p.shuffleMode = shuffle;
            p.repeatMode = repeatMode;
            p.items = items;
            p.ownerClassName = owner.getName();
            p.ownerName = owner.getSimpleName();
            return p;
        }
    }

    /** True when a saved playlist file exists. */
    public static boolean hasSaved(Context context) {
        return context.getFileStreamPath("Podcast36855_playlist.json").exists();
    }

    /** Nothing needs preparing before playlists are compared; kept for the callers. */
    public static void prepare() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Index of the first item with this uri, -1 when none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            if (ObjectsCompat.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track (the last one from the first when repeating all). */
    public void previous() {
        moveTo(currentIndex > 0 ? currentIndex - 1 : repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0);
    }

    /** Moves to the next track (the first one after the last when repeating all). */
    public void advance(NextMode mode) {
        int i = currentIndex + 1;
        moveTo(i >= size() && repeatMode == RepeatMode.ALL_TRACKS ? 0 : i);
    }

    private void moveTo(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** The same logical list: the same playlistId. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectsCompat.equals(playlistId, other.playlistId);
    }
}
