package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import net.jcip.annotations.Immutable;

/** What a client told the server when it connected. */
@Immutable
public final class ConnectionInfo {
    private final ProtocolVersion protocolVersion;
    private final InternalConnectionType connectionType;
    private final long clientProposedReconnectTime;

    /** Constructor. */
    public ConnectionInfo(
        ProtocolVersion protocolVersion, InternalConnectionType connectionType, long clientProposedReconnectTime) {
        this.protocolVersion = protocolVersion;
        this.connectionType = connectionType;
        this.clientProposedReconnectTime = clientProposedReconnectTime;
    }

    /** @return the negotiated protocol version */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /** @return the type of connection */
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    /** @return how long, in milliseconds, the client asks the server to keep its session when disconnected */
    public long getClientProposedReconnectTime() {
        return clientProposedReconnectTime;
    }
}
