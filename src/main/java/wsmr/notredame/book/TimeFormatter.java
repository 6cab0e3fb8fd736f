package wsmr.notredame.book;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Time and size texts for the player and download displays. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" for a position in ms; 95000 gives "1:35". */
    public static String formatPosition(int ms) {
        int s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** "m:ss" for a length in seconds. */
    public static String formatDuration(int seconds) {
        return formatPosition(seconds * 1000);
    }

    /** The template filled with the done and total sizes in readable units. */
    public static String formatProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** The template filled with the size in readable units. */
    public static String formatBytes(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** KiB, so any file size fits a ProgressBar's int; use it for both progress and max. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
