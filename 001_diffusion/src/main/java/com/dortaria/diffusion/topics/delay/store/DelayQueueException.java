package com.dortaria.diffusion.topics.delay.store;

/**
 * A delay queue could not take an operation.
 */
public final class DelayQueueException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public DelayQueueException(String message) {
        super(message);
    }
}
