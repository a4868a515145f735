package com.dortaria.diffusion;

/**
 * Shuts the server down.
 */
public interface Shutdown {

    /**
     * @param reason why the server shuts down
     * @param adminName who asked for it, or null if the server itself does
     */
    void shutdown(String reason, String adminName);
}
