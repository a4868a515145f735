/*
 * Immutable, serializable holder of the remote servers listed to a session; it keeps its own
 * unmodifiable copy of the list it is given.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The remote servers shown to a session.
 */
@Immutable
public final class ListRemoteServersResult implements Serializable {
    private final List<RemoteServers.RemoteServer> theServers;

    /** Constructor. */
    public ListRemoteServersResult(List<RemoteServers.RemoteServer> servers) {
        // List.copyOf throws NullPointerException on a null list or a null element, and later
        // changes to the caller's list do not show here.
        theServers = List.copyOf(servers);
    }

    /** @return the servers */
    public List<RemoteServers.RemoteServer> getServers() {
        return theServers;
    }
}
