package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An operation failed: the update was rejected; a callback bound to it fails with UPDATE_FAILED.
 */
public class UpdateFailedException extends ErrorReasonException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public UpdateFailedException(String message) {
        super(ErrorReasonException.UPDATE_FAILED, message);
    }
}
