package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The result of a gateway client's registration.
 */
@Immutable
public final class GatewayRegistrationResponse implements Serializable {
    private final boolean isNewClient;

    /** Constructor. */
    public GatewayRegistrationResponse(boolean newClient) {
        isNewClient = newClient;
    }

    /** @return true if the registration added the client to the known clients */
    public boolean isNewClient() {
        return isNewClient;
    }
}
