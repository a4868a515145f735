package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * An operation failed: the topic does not support the operation; a callback bound to it fails with
 * INCOMPATIBLE_UPDATE.
 */
public class IncompatibleTopicException extends ErrorReasonException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public IncompatibleTopicException(String message) {
        super(ErrorReasonException.INCOMPATIBLE_UPDATE, message);
    }
}
