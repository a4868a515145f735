package com.dortaria.diffusion.client.features.control.clients;

/** The client control feature. */
public interface ClientControl {
    /** Why a session closed. */
    enum CloseReason {
        /** The connection was lost. */
        CONNECTION_LOST,
        /** An I/O error occurred. */
        IO_EXCEPTION,
        /** The client did not answer a ping. */
        CLIENT_UNRESPONSIVE,
        /** The outbound queue reached its limit. */
        MESSAGE_QUEUE_LIMIT_REACHED,
        /** The client closed the session. */
        CLOSED_BY_CLIENT,
        /** A message was too large. */
        MESSAGE_TOO_LARGE,
        /** An internal error occurred. */
        INTERNAL_ERROR,
        /** An inbound message was invalid. */
        INVALID_INBOUND_MESSAGE,
        /** The session was aborted. */
        ABORTED,
        /** Messages were lost. */
        LOST_MESSAGES,
        /** A control session closed it. */
        CLOSED_BY_CONTROLLER
    }

    /** The details of a session lock held by a session. */
    interface SessionLockDetails {
    }
}
