package com.dortaria.diffusion;

/**
 * Stops the server.
 */
public interface Shutdown {

    /**
     * Stops the server and disposes of its components.
     *
     * @param reason why, or null if unspecified
     * @param adminName who asked, or null if anonymous
     */
    void shutdown(String reason, String adminName);
}
