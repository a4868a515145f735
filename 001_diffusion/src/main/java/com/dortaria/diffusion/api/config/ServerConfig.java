package com.dortaria.diffusion.api.config;

/**
 * The server's configuration.
 */
public interface ServerConfig {

    /** @return the default log directory, relative to the installation directory or absolute */
    String getDefaultLogDirectory();
}
