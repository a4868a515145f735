package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A gateway client registering its session.
 */
@Immutable
public final class GatewayClient implements Serializable {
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
