package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;

/** A request to unsubscribe one session from a topic selector in every scope. */
public final class UnsubscribeAllControlRequest implements Serializable {
    private final SessionId sessionId;
    private final String selector;

    /** Constructor. */
    public UnsubscribeAllControlRequest(SessionId sessionId, String selector) {
        this.sessionId = sessionId;
        this.selector = selector;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return the topic selector expression */
    public String getSelector() {
        return selector;
    }
}
