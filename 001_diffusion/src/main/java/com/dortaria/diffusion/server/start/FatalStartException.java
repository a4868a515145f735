package com.dortaria.diffusion.server.start;

/**
 * Thrown when the server cannot start.
 */
public class FatalStartException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param cause why
     */
    public FatalStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
