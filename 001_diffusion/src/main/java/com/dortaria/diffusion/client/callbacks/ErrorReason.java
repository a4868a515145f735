package com.dortaria.diffusion.client.callbacks;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Why a request failed. A class rather than an enum, so that other types can define further
 * reasons; two reasons are equal when their codes are.
 */
@Immutable
public class ErrorReason implements Serializable {

    /** The request could not be completed, or failed unexpectedly. */
    public static final ErrorReason COMMUNICATION_FAILURE = new ErrorReason(1, "Communication failure");

    /** The session named by the request does not exist. */
    public static final ErrorReason NO_SUCH_SESSION = new ErrorReason(2, "No such session");

    /** The target is in a state that does not allow the operation. */
    public static final ErrorReason INCOMPATIBLE_STATE = new ErrorReason(3, "Incompatible state");

    /** The cluster was repartitioned while the operation ran. */
    public static final ErrorReason CLUSTER_REPARTITION = new ErrorReason(4, "Cluster repartition");

    /** The caller lacks a permission the operation needs. */
    public static final ErrorReason ACCESS_DENIED = new ErrorReason(5, "Access denied");

    /** A request held a value that is not valid. */
    public static final ErrorReason INVALID_DATA = new ErrorReason(6, "Invalid data");

    private final int theCode;
    private final String theDescription;

    /**
     * Constructor.
     *
     * @param code the code that identifies the reason
     * @param description a short description
     */
    public ErrorReason(int code, String description) {
        theCode = code;
        theDescription = description;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ErrorReason && ((ErrorReason) other).theCode == theCode;
    }

    @Override
    public final int hashCode() {
        return theCode;
    }

    @Override
    public final String toString() {
        return theDescription + " (" + theCode + ")";
    }
}
