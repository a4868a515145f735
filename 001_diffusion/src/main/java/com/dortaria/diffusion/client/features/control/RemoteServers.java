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
