package com.dortaria.diffusion.timeout;

/** Something scheduled that can be cancelled. */
@FunctionalInterface
public interface Cancellable {
    /** Cancels it; it will not run if it has not started. */
    void cancel();
}
