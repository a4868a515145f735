package com.dortaria.diffusion.client.features;

/**
 * An operation failed: the topic's state does not allow the operation.
 */
public class IncompatibleTopicStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public IncompatibleTopicStateException(String message) {
        super(message);
    }
}
