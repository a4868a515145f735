package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import net.jcip.annotations.Immutable;

/**
 * The outcome of a synchronous update: {@link #SUCCESS}, or a failure with its reason.
 */
@Immutable
public final class UpdateResult {

    /** The update succeeded. */
    public static final UpdateResult SUCCESS = new UpdateResult(null, null);

    private final ErrorReason reason;
    private final String message;

    private UpdateResult(ErrorReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    /**
     * @return a failure with the reason
     */
    public static UpdateResult fromErrorReason(ErrorReason reason, String message) {
        return new UpdateResult(reason, message);
    }

    @Override
    public String toString() {
        return this == SUCCESS ? "SUCCESS" : reason + ": " + message;
    }
}
