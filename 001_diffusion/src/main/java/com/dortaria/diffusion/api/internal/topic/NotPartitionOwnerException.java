package com.dortaria.diffusion.api.internal.topic;

/**
 * This server does not own the cluster partition of a topic.
 */
public final class NotPartitionOwnerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public NotPartitionOwnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
