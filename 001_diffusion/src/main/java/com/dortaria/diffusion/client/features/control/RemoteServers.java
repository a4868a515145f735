package com.dortaria.diffusion.client.features.control;

/**
 * The remote servers feature: connections between this server and others.
 */
public interface RemoteServers {

    /** A remote server known to this server. */
    interface RemoteServer {
        /** @return the name */
        String getName();

        /** @return how the connection is made */
        Type getType();

        /** @return the URL this server connects to, empty for an acceptor */
        String getUrl();

        /** @return the principal the link's session authenticates as, empty for anonymous */
        String getPrincipal();

        /** @return how long, in milliseconds, to wait before connecting again after a failure or loss */
        long getRetryDelay();

        /** @return the state of the link, as it was when the server was listed */
        ConnectionState getConnectionState();

        /** The state of a link. */
        enum ConnectionState {
            /** Not connected and not trying: an acceptor waiting for its primary, or a removed server. */
            INACTIVE,
            /** Connecting for the first time. */
            CONNECTING,
            /** Connected. */
            CONNECTED,
            /** Connecting again after the connection failed or was lost. */
            RETRYING
        }

        /** How the connection is made. */
        enum Type {
            /** This server connects to a primary server. */
            SECONDARY_INITIATOR,
            /** This server connects to secondary servers. */
            PRIMARY_INITIATOR,
            /** This server accepts a connection from a primary server. */
            SECONDARY_ACCEPTOR
        }
    }
}
