package com.dortaria.diffusion.utils.string;

/**
 * String helpers of the server.
 */
public final class ServerStringUtils {

    private ServerStringUtils() {
    }

    /**
     * @param millis a duration in milliseconds
     * @return the duration as days, hours, minutes and seconds, such as "1d 02:03:04"
     */
    public static String formatDuration(long millis) {
        final long seconds = millis / 1000;
        return String.format("%dd %02d:%02d:%02d",
            seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
    }
}
