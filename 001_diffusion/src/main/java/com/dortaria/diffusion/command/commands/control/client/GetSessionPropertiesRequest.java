package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;
import java.util.Set;

/** A request to read named properties of one session. */
public final class GetSessionPropertiesRequest implements Serializable {
    private final SessionId sessionId;
    private final Set<String> requiredProperties;

    /** Constructor. */
    public GetSessionPropertiesRequest(SessionId sessionId, Set<String> requiredProperties) {
        this.sessionId = sessionId;
        this.requiredProperties = requiredProperties;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return the names of the properties to read */
    public Set<String> getRequiredProperties() {
        return requiredProperties;
    }
}
