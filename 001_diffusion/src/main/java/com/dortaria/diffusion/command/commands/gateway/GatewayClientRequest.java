package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request to pass to a gateway client.
 */
@Immutable
public final class GatewayClientRequest implements Serializable {
    private final GatewayClientKey theClientKey;
    private final GatewayRequest theRequest;

    /** Constructor. */
    public GatewayClientRequest(GatewayClientKey clientKey, GatewayRequest request) {
        theClientKey = clientKey;
        theRequest = request;
    }

    /** @return the key of the client to pass it to */
    public GatewayClientKey getClientKey() {
        return theClientKey;
    }

    /** @return the request */
    public GatewayRequest getRequest() {
        return theRequest;
    }
}
