package com.dortaria.diffusion.message;

/** Why a message channel closed. */
public enum MessageChannelClosedReason {
    /** The connection was lost. */
    CONNECTION_LOST,
    /** A message was too large. */
    MESSAGE_TOO_LARGE,
    /** Reading failed. */
    READ_ERROR,
    /** Writing failed. */
    WRITE_ERROR,
    /** The client asked to close. */
    REMOTE_CLOSE_REQUESTED,
    /** The server asked to close. */
    LOCAL_CLOSE_REQUESTED,
    /** A message in sequence did not arrive in time. */
    SEQUENCE_ERROR_TIMEOUT,
    /** A message arrived twice. */
    SEQUENCE_ERROR_DUPLICATE,
    /** The outbound queue reached its limit. */
    MESSAGE_QUEUE_LIMIT_REACHED,
    /** Messages were lost. */
    MESSAGES_LOST,
    /** The server does not know the session. */
    SESSION_UNKNOWN_TO_SERVER
}
