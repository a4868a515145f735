package com.dortaria.diffusion.server.security.authorisation.enforcement;

/**
 * Thrown when the current principal lacks a permission an operation needs.
 */
public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public AccessDeniedException() {
        super("Access denied");
    }

    /**
     * Constructor.
     *
     * @param message the detail
     */
    public AccessDeniedException(String message) {
        super(message);
    }
}
