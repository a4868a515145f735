package com.dortaria.diffusion.api.config;

import net.jcip.annotations.Immutable;

/** The configuration of a connector. */
@Immutable
public final class ConnectorConfig {
    private final String name;
    private final long systemPingFrequency;
    private final int maximumMessageSize;
    private final ReconnectConfig reconnect;

    /** Constructor. */
    public ConnectorConfig(String name, long systemPingFrequency, int maximumMessageSize, ReconnectConfig reconnect) {
        this.name = name;
        this.systemPingFrequency = systemPingFrequency;
        this.maximumMessageSize = maximumMessageSize;
        this.reconnect = reconnect;
    }

    /** @return the connector's name */
    public String getName() {
        return name;
    }

    /** @return the period of system pings in milliseconds */
    public long getSystemPingFrequency() {
        return systemPingFrequency;
    }

    /** @return the largest message size in bytes */
    public int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    /** @return the reconnection configuration */
    public ReconnectConfig getReconnect() {
        return reconnect;
    }
}
