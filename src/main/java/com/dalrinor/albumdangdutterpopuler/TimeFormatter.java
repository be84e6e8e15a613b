/*
 * Truncates to whole seconds, and minutes wrap at 60 once hours show. For example, 59999 gives
 * "0:59", 600000 gives "10:00" and 3723000 gives "1:02:03". Locale.US keeps the digits ASCII.
 */
package com.dalrinor.albumdangdutterpopuler;

import java.util.Locale;

/**
 * Formats a playing time given in milliseconds as the controls show it: "m:ss", or "h:mm:ss" from
 * an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
