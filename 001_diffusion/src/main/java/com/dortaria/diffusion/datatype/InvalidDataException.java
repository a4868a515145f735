package com.dortaria.diffusion.datatype;

/**
 * Bytes are not a valid value of a data type.
 */
public class InvalidDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public InvalidDataException(String message) {
        super(message);
    }
}
