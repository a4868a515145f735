package com.dortaria.diffusion.client.features;

/**
 * An operation failed: the update stream is no longer valid.
 */
public class InvalidUpdateStreamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public InvalidUpdateStreamException(String message) {
        super(message);
    }
}
