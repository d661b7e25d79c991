package com.renmelin.muzicadepetrecere2018;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {

    /**
     * @return "m:ss", "h:mm:ss" from one hour on, "0:00" for 0 or less.
     */
    public static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
