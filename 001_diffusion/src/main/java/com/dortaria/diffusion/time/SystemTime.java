package com.dortaria.diffusion.time;

/**
 * The server's clock.
 */
public final class SystemTime {

    private SystemTime() {
    }

    /**
     * @return the current time in milliseconds since the epoch
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
