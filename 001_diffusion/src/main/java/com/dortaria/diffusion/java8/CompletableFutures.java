package com.dortaria.diffusion.java8;

import java.util.concurrent.CompletableFuture;

/**
 * Factories of completable futures.
 */
public final class CompletableFutures {

    private CompletableFutures() {
    }

    /**
     * @param <T> the result type
     * @param failure the failure
     * @return a future already completed with the failure
     */
    public static <T> CompletableFuture<T> failedFuture(Throwable failure) {
        return CompletableFuture.failedFuture(failure);
    }
}
