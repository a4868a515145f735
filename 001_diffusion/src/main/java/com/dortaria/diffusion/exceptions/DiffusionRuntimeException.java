package com.dortaria.diffusion.exceptions;

/**
 * An unchecked failure of the server.
 */
public class DiffusionRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public DiffusionRuntimeException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause why
     */
    public DiffusionRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
