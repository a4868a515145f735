package com.dortaria.diffusion.api.internal.connection;

import net.jcip.annotations.Immutable;

/** The kind of a connection: its client type, its transport and whether another server makes it. */
@Immutable
public final class InternalConnectionType {
    private final String displayName;
    private final ClientType clientType;
    private final String transportType;
    private final boolean remoteServer;
    private final boolean fanOut;

    /** Constructor. */
    public InternalConnectionType(
        String displayName, ClientType clientType, String transportType, boolean remoteServer, boolean fanOut) {
        this.displayName = displayName;
        this.clientType = clientType;
        this.transportType = transportType;
        this.remoteServer = remoteServer;
        this.fanOut = fanOut;
    }

    /** @return the name shown in logs */
    public String getDisplayName() {
        return displayName;
    }

    /** @return the client type */
    public ClientType getClientType() {
        return clientType;
    }

    /** @return the transport, for example WEBSOCKET */
    public String getTransportType() {
        return transportType;
    }

    /** @return whether another server made the connection */
    public boolean isRemoteServer() {
        return remoteServer;
    }

    /** @return whether a fan-out server made the connection */
    public boolean isFanOut() {
        return fanOut;
    }
}
