package com.dortaria.diffusion.client.features;

/**
 * An operation failed: there is no such topic.
 */
public class NoSuchTopicException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public NoSuchTopicException(String message) {
        super(message);
    }
}
