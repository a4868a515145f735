package com.dortaria.diffusion.persistence;

/**
 * Thrown when persisted records cannot be processed.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;
}
