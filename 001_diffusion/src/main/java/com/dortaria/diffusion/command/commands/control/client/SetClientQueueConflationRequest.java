package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;

/** A request to switch queue conflation of one session. */
public final class SetClientQueueConflationRequest implements Serializable {
    private final SessionId sessionId;
    private final boolean conflate;

    /** Constructor. */
    public SetClientQueueConflationRequest(SessionId sessionId, boolean conflate) {
        this.sessionId = sessionId;
        this.conflate = conflate;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return whether the queue should conflate */
    public boolean getConflate() {
        return conflate;
    }
}
