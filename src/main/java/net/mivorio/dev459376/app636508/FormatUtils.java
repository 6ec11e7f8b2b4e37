/*
 * Static helpers that turn durations and byte counts into display strings, the sizes through
 * Android's short file-size formatter.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.text.format.Formatter;

/** Times and sizes as the screens show them. */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        // Leftover milliseconds are dropped, so 1999 gives "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // For 3723 seconds: hours is 1, minutes is 62 % 60 = 2 and secs is 3, giving "1:02:03".
        // For 59 seconds the result is "0:59".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs) : String.format("%d:%02d", minutes, secs);
    }

    /** The format filled with the two sizes, for example "Downloading 20 kB of 39 kB". */
    public static String formatProgress(Context context, long currentBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, currentBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Integer division rounds down, so 1536 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
