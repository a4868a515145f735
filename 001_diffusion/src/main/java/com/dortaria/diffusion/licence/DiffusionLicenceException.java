package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * The licence is missing, not valid, or does not allow what is asked.
 */
public final class DiffusionLicenceException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what the licence refuses
     */
    public DiffusionLicenceException(String message) {
        super(message);
    }

    /**
     * @param message what the licence refuses
     * @param cause why
     */
    public DiffusionLicenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
