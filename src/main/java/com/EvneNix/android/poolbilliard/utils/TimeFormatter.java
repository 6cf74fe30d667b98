/*
 * Formats a millisecond duration for display: under a minute as the seconds count followed by the
 * given label, otherwise as zero-padded minutes and seconds.
 */
package com.EvneNix.android.poolbilliard.utils;

public class TimeFormatter {

    public static String formatDuration(final String secondsLabel,
            final long durationMs) {
        // durationMs / 1000 is long division, so the value is truncated before rounding; 59999 ms
        // shows as 59.
        int totalSeconds = Math.round(durationMs / 1000);
        String timeDisplayed;

        if (totalSeconds < 60) {
            timeDisplayed = totalSeconds + " " + secondsLabel;
        } else {
            // For example, 754000 ms gives 754 s, shown as "12:34". Minutes above 99 are printed
            // in full.
            int elapsedMinutes = totalSeconds / 60;
            int elapsedRemainingSeconds = totalSeconds - (elapsedMinutes * 60);
            String minutes = (elapsedMinutes < 10)
                    ? ("0" + elapsedMinutes)
                    : ("" + elapsedMinutes);
            String seconds = (elapsedRemainingSeconds < 10)
                    ? ("0" + elapsedRemainingSeconds)
                    : ("" + elapsedRemainingSeconds);
            timeDisplayed = minutes + ":" + seconds;
        }
        return timeDisplayed;
    }

}
