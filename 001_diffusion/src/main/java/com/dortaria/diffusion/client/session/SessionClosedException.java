package com.dortaria.diffusion.client.session;

/** The session closed before an operation completed. */
public final class SessionClosedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public SessionClosedException(String message) {
        super(message);
    }
}
