package com.dortaria.diffusion.message;

/** A message from a client could not be parsed. */
public final class ParseMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public ParseMessageException(String message) {
        super(message);
    }
}
