package com.dortaria.diffusion.control.registry;

/**
 * Thrown when registration parameters resolve to no control point.
 */
public final class UnknownControlPointException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was not found
     */
    public UnknownControlPointException(String message) {
        super(message);
    }
}
