package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A request to overwrite and remove properties of one session. */
public final class SetSessionPropertiesRequest implements Serializable {
    private final SessionId sessionId;
    private final Map<String, String> overwriteProperties;
    private final List<String> removeProperties;

    /** Constructor. */
    public SetSessionPropertiesRequest(
        SessionId sessionId, Map<String, String> overwriteProperties, List<String> removeProperties) {
        this.sessionId = sessionId;
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return the properties to set */
    public Map<String, String> getOverwriteProperties() {
        return overwriteProperties;
    }

    /** @return the properties to remove */
    public List<String> getRemoveProperties() {
        return removeProperties;
    }
}
