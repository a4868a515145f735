package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;

/** A request to close one session. */
public final class CloseClientRequest implements Serializable {
    private final SessionId sessionId;

    /** Constructor. */
    public CloseClientRequest(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    /** @return the session to close */
    public SessionId getSessionId() {
        return sessionId;
    }
}
