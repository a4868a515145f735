/*
 * Holds the keys of gateway clients in an unmodifiable list fixed when built.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The known gateway clients.
 */
@Immutable
public final class GatewayClientList implements Serializable {
    private final List<GatewayClientKey> theClients;

    /** Constructor. */
    public GatewayClientList(List<GatewayClientKey> clients) {
        // List.copyOf snapshots the caller's list and rejects a null list or null key.
        theClients = List.copyOf(clients);
    }

    /** @return the clients' keys */
    public List<GatewayClientKey> getClients() {
        return theClients;
    }
}
