package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

/** No server holds the session a request names; a callback bound to it fails with NO_SUCH_SESSION. */
public final class NoSuchSessionException extends ErrorReasonException {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public NoSuchSessionException(String message) {
        super(ErrorReason.NO_SUCH_SESSION, message);
    }
}
