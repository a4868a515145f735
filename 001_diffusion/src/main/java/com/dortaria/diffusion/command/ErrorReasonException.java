package com.dortaria.diffusion.command;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * An exception that carries the {@link ErrorReason} to report to the caller.
 */
public class ErrorReasonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** No topic exists at the path. */
    public static final ErrorReason MISSING_TOPIC = new ErrorReason(101, "Missing topic");

    /** The update does not suit the topic. */
    public static final ErrorReason INCOMPATIBLE_UPDATE = new ErrorReason(102, "Incompatible update");

    /** The update could not be applied. */
    public static final ErrorReason UPDATE_FAILED = new ErrorReason(103, "Update failed");

    /** A delta was sent for a topic that has no value. */
    public static final ErrorReason DELTA_WITHOUT_VALUE = new ErrorReason(104, "Delta without value");

    private static final ErrorReason INCOMPATIBLE_TOPIC = new ErrorReason(105, "Incompatible topic");

    private final ErrorReason theReason;

    /**
     * Constructor.
     *
     * @param reason the reason to report
     * @param message the detail
     */
    public ErrorReasonException(ErrorReason reason, String message) {
        super(message);
        theReason = reason;
    }

    /**
     * @return the reason to report
     */
    public final ErrorReason getErrorReason() {
        return theReason;
    }

    /**
     * @param message the detail
     * @return the exception for an operation that needs a time series topic but found another
     */
    public static ErrorReasonException incompatibleTimeSeriesTopicException(String message) {
        return new ErrorReasonException(INCOMPATIBLE_TOPIC, message);
    }
}
