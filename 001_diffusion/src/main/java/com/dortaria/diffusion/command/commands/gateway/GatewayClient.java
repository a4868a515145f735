package com.dortaria.diffusion.command.commands.gateway;

import net.jcip.annotations.Immutable;

/**
 * A gateway client registering its session.
 */
@Immutable
public final class GatewayClient {
    private final GatewayClientKey theKey;

    /** Constructor. */
    public GatewayClient(GatewayClientKey key) {
        theKey = key;
    }

    /** @return the client's key */
    public GatewayClientKey getKey() {
        return theKey;
    }
}
