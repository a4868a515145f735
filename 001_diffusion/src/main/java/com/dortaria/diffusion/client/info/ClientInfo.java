package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.util.Map;

import net.jcip.annotations.Immutable;

/** A snapshot of a session: its token, connection and properties. */
@Immutable
public final class ClientInfo {
    private final SessionToken sessionToken;
    private final ConnectionInfo connectionInfo;
    private final Map<String, String> sessionProperties;

    /** Constructor. */
    public ClientInfo(SessionToken sessionToken, ConnectionInfo connectionInfo, Map<String, String> sessionProperties) {
        this.sessionToken = sessionToken;
        this.connectionInfo = connectionInfo;
        this.sessionProperties = sessionProperties;
    }

    /** @return the session token */
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    /** @return the connection */
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /** @return the session properties */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }
}
