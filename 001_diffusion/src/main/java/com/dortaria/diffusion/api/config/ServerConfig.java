package com.dortaria.diffusion.api.config;

/**
 * The server's configuration.
 */
public interface ServerConfig {

    /** @return the log directory, relative to the server's home */
    String getDefaultLogDirectory();
}
