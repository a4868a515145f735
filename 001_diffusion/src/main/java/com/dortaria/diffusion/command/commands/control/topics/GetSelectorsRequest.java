package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;

/** A request to list a session's topic selections. */
public final class GetSelectorsRequest implements Serializable {
    private final SessionId sessionId;

    /** Constructor. */
    public GetSelectorsRequest(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }
}
