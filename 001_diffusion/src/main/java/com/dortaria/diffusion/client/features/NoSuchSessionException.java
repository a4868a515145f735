package com.dortaria.diffusion.client.features;

/** No server holds the session a request names. */
public final class NoSuchSessionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public NoSuchSessionException(String message) {
        super(message);
    }
}
