package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.java8.CompletableFutures;

import java.util.concurrent.CompletionStage;

/**
 * A topic could not be added; the subclass tells why.
 */
public abstract class TopicAddException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    protected TopicAddException(String message) {
        super(message);
    }

    /**
     * @return a stage failed with this exception, as the API reports it
     */
    public final <T> CompletionStage<T> toApiFailedFuture() {
        return CompletableFutures.failedFuture(this);
    }
}
