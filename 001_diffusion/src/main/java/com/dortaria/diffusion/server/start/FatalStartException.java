package com.dortaria.diffusion.server.start;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * The server cannot start.
 */
public final class FatalStartException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message why the start failed
     */
    public FatalStartException(String message) {
        super(message);
    }

    /**
     * @param message why the start failed
     * @param cause the failure
     */
    public FatalStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
