package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.java8.CompletableFutures;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * A topic could not be added; the subclass tells why, and the {@link ErrorReason} it carries tells a session.
 */
public abstract class TopicAddException extends Exception {

    /** The path is not valid. */
    public static final ErrorReason INVALID_PATH = new ErrorReason(110, "Invalid path");

    /** A topic exists at the path with another specification. */
    public static final ErrorReason EXISTS_MISMATCH = new ErrorReason(111, "Exists mismatch");

    /** A topic exists at the path that the operation may not take over. */
    public static final ErrorReason EXISTS_INCOMPATIBLE = new ErrorReason(112, "Exists incompatible");

    /** The licence's topic limit has been reached. */
    public static final ErrorReason EXCEEDED_LICENSE_LIMIT = new ErrorReason(113, "Exceeded license limit");

    /** The specification is not valid. */
    public static final ErrorReason INVALID_DETAILS = new ErrorReason(114, "Invalid details");

    private static final long serialVersionUID = 1L;

    private final ErrorReason reason;

    /**
     * @param reason the reason a session is told
     * @param message the detail
     */
    protected TopicAddException(ErrorReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * @return a stage failed with this exception, as the API reports it
     */
    public final <T> CompletionStage<T> toApiFailedFuture() {
        return CompletableFutures.failedFuture(this);
    }

    /** @return the stage, failing where it fails with a TopicAddException with an ErrorReasonException of its reason */
    public static <T> CompletionStage<T> withErrorReason(CompletionStage<T> stage) {
        return stage.exceptionally(failure -> {
            final Throwable cause = failure instanceof CompletionException ? failure.getCause() : failure;
            throw cause instanceof TopicAddException
                ? new ErrorReasonException(((TopicAddException) cause).reason, cause.getMessage())
                : new CompletionException(cause);
        });
    }
}
