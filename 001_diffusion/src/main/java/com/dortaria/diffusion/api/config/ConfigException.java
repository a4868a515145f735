package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * The server's configuration is not valid.
 */
public final class ConfigException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public ConfigException(String message) {
        super(message);
    }
}
