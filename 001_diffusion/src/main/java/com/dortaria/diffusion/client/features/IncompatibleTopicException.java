package com.dortaria.diffusion.client.features;

/**
 * An operation failed: the topic does not support the operation.
 */
public class IncompatibleTopicException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public IncompatibleTopicException(String message) {
        super(message);
    }
}
