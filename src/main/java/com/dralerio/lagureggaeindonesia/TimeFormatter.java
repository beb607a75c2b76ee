/*
 * Static formatter of durations for display.
 */
package com.dralerio.lagureggaeindonesia;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up. Example: 65000 gives
 * "1:05" and 3723000 gives "1:02:03". Negative times count as 0.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops partial seconds, so 59999 gives 0:59; Locale.US keeps the digits
        // ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
