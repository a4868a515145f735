package com.dortaria.diffusion.command.commands.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A gateway client asking whether the server knows it, with its configuration mode and the hash
 * of its configuration.
 */
@Immutable
public final class GatewayValidationRequest implements Serializable {
    private final GatewayClientKey theClientKey;
    private final String theConfigurationMode;
    private final String theHash;

    /** Constructor. */
    public GatewayValidationRequest(GatewayClientKey clientKey, String configurationMode, String hash) {
        theClientKey = clientKey;
        theConfigurationMode = configurationMode;
        theHash = hash;
    }

    /** @return the client's key */
    public GatewayClientKey getClientKey() {
        return theClientKey;
    }

    /** @return the client's configuration mode */
    public String getConfigurationMode() {
        return theConfigurationMode;
    }

    /** @return the hash of the client's configuration */
    public String getHash() {
        return theHash;
    }
}
