package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;
import java.util.Map;

/** The properties read from a session; null properties when no server holds it. */
public final class GetSessionPropertiesResult implements Serializable {
    /** The result when no server holds the session. */
    public static final GetSessionPropertiesResult UNKNOWN_SESSION = new GetSessionPropertiesResult(null);

    private final Map<String, String> properties;

    private GetSessionPropertiesResult(Map<String, String> properties) {
        this.properties = properties;
    }

    /** @return a result */
    public static GetSessionPropertiesResult createResult(Map<String, String> properties) {
        return new GetSessionPropertiesResult(properties);
    }

    /** @return the properties, or null if the session is unknown */
    public Map<String, String> getProperties() {
        return properties;
    }
}
