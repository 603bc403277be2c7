/*
 * Turns a time in milliseconds into clock text.
 */
package com.wellemex.soyluna;

import java.util.Locale;

/**
 * Formats track times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time is "0:00".
     */
    static String format(int ms) {
        // Integer division drops partial seconds, so 999 ms gives "0:00".
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            // For example, 3725000 ms gives 3725 s, which formats as 1, 2 and 5, producing
            // "1:02:05". Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // For example, 65000 ms gives "1:05", and minutes are not padded.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
