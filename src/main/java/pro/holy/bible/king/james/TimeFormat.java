package pro.holy.bible.king.james;

import java.util.Locale;

/**
 * Formats a play position or duration for the music controls.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * The time as "m:ss", or "h:mm:ss" from an hour on. For example 65000 ms gives "1:05" and
     * 3725000 ms gives "1:02:05". A negative time gives "0:00".
     */
    public static String format(long millis) {
        long seconds = millis < 0 ? 0 : millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
