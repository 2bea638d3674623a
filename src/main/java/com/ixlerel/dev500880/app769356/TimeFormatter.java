/*
 * Turns a millisecond count into the clock text used for track positions and lengths.
 */
package com.ixlerel.dev500880.app769356;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05".
     */
    public static String format(int millis) {
        // Negative input counts as zero and whole seconds are truncated: -5 gives "0:00", 1999
        // gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // For example, 3725000 ms is 3725 s, which gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
