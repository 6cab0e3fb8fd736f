/*
 * Reads the metadata of a bundled audio asset on a background thread and hands the resulting
 * TrackInfo to the receiver given to the constructor.
 */
package wsmr.notredame.book;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of a bundled track; TrackInfo.empty() when it cannot be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromMetadata(r);
        } catch (RuntimeException e) {
            // A source that MediaMetadataRetriever cannot open throws a RuntimeException, which
            // becomes the empty result.
            return TrackInfo.empty();
        } finally {
            release(r);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
