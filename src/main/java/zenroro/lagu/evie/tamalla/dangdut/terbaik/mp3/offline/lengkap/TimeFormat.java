/*
 * Formats a millisecond position as minutes and zero-padded seconds, counting negatives as zero.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** ms as minutes and seconds, "m:ss": 0 gives "0:00", 61000 gives "1:01". */
    public static String format(int ms) {
        // Integer division drops the rest, so 1999 gives 0:01.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
