package com.dortaria.diffusion.exceptions;

/**
 * A checked failure of the server.
 */
public class CheckedDiffusionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public CheckedDiffusionException(String message) {
        super(message);
    }
}
