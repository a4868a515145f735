package com.dortaria.diffusion.comms.connection.response;

/** The server's answer to a connection or reconnection request. */
public enum ResponseCode {
    /** Connected. */
    OK,
    /** The session is not known to this server. */
    UNKNOWN_SESSION,
    /** The request was not valid in the session's state. */
    CONNECTION_PROTOCOL_ERROR,
    /** Reconnected with no loss of messages. */
    RECONNECTED,
    /** Reconnected, but messages may have been lost. */
    RECONNECTED_WITH_MESSAGE_LOSS,
    /** Reconnection failed because messages were lost. */
    RECONNECTION_FAILED_MESSAGE_LOSS,
    /** The credentials were refused. */
    AUTHENTICATION_FAILED
}
