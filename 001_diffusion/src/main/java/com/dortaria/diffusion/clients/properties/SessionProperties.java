package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.clients.InternalClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/** The properties of a session at one moment; each change makes a new instance. */
@Immutable
public final class SessionProperties {
    final InternalClient client;
    private final Map<String, String> properties;

    SessionProperties(InternalClient client, Map<String, String> properties) {
        this.client = client;
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /** @return the value of the property, or null */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /** @return every property, read-only */
    public Map<String, String> getAllProperties() {
        return properties;
    }

    /** @return a new map of the named properties that the session has; null names mean every property */
    public Map<String, String> getProperties(Set<String> names) {
        if (names == null) {
            return new HashMap<>(properties);
        }
        final Map<String, String> result = new HashMap<>();
        for (String name : names) {
            final String value = properties.get(name);
            if (value != null) {
                result.put(name, value);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
