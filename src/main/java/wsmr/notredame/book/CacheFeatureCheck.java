package wsmr.notredame.book;

import android.os.Environment;

public final class CacheFeatureCheck {
    /** True when the external storage is mounted for writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when audio caching is switched on; nothing in the app switches it off. */
    public static boolean isEnabled() {
        return true;
    }
}
