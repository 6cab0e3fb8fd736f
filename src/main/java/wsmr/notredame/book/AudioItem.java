/*
 * Describes one playable episode and the rules for matching it to another. The same track means
 * the same uri and type, while equals also compares the duration and every text field. Items
 * travel between components as Parcelables. The builder fills only the uri, title, description and
 * type.
 */
package wsmr.notredame.book;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One episode of a playlist. For an embedded item the uri is the asset's file name inside the
 * playlist's folder; otherwise it is a file path or a remote address.
 */
public class AudioItem implements Parcelable {
    public enum AudioItemType {
        EMBEDDED, LOCAL, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri, title, artist, album, year, date, description;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /**
     * Null when never set, and then every type check answers false.
     */
    public AudioItemType type;

    public static class AudioItemBuilder {
        public String file, title, description;
        public AudioItemType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    /** An item that matches no track: empty uri. */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.uri = "";
        // REMOTE, so isRemote and isDownloadable answer true for the empty item.
        item.type = AudioItemType.REMOTE;
        return item;
    }

    public boolean isEmbedded() {
        return type == AudioItemType.EMBEDDED;
    }

    public boolean isLocal() {
        return type == AudioItemType.LOCAL;
    }

    /** A remote file or a live stream. */
    public boolean isRemote() {
        return type == AudioItemType.REMOTE || type == AudioItemType.LIVE_STREAM;
    }

    public boolean isAvailableLocally() {
        return isEmbedded() || isLocal();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /** The same track: same uri and type. */
    public boolean isSameTrack(AudioItem other) {
        // ObjectsCompat.equals counts two null uris as equal.
        return other != null && ObjectsCompat.equals(uri, other.uri) && type == other.type;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same track; a null against an item does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem i = (AudioItem) o;
        return isSameTrack(i) && duration == i.duration && ObjectsCompat.equals(title, i.title)
                && ObjectsCompat.equals(artist, i.artist) && ObjectsCompat.equals(album, i.album)
                && ObjectsCompat.equals(year, i.year) && ObjectsCompat.equals(date, i.date)
                && ObjectsCompat.equals(description, i.description);
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which stays consistent with equals because equal items have
        // equal uris.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All strings go in one array, with the type as its name. createFromParcel reads them back
        // by position, so the order here and there must match.
        out.writeStringArray(new String[] { uri, title, artist, album, year, date, description,
                type == null ? null : type.name() });
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem();
            item.uri = s[0];
            item.title = s[1];
            item.artist = s[2];
            item.album = s[3];
            item.year = s[4];
            item.date = s[5];
            item.description = s[6];
            // A null type is written as a null name and read back as null; an unknown name makes
            // valueOf throw.
            item.type = s[7] == null ? null : AudioItemType.valueOf(s[7]);
            // Read after the array, matching the write order.
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
