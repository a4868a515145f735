package com.dortaria.diffusion.client.features;

/**
 * An operation failed: the update was rejected.
 */
public class UpdateFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public UpdateFailedException(String message) {
        super(message);
    }
}
