package com.dortaria.diffusion.exceptions;

/**
 * A thread was interrupted while it waited.
 */
public final class DiffusionInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor; sets the thread's interrupt flag again.
     */
    public DiffusionInterruptedException(InterruptedException cause) {
        super(cause);
        Thread.currentThread().interrupt();
    }
}
