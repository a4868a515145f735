package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a gateway client: its type, then its id.
 */
@Immutable
public final class GatewayClientPersistenceSerialiser extends StringPairSerialiser<GatewayClientKey> {

    /** Constructor. */
    public GatewayClientPersistenceSerialiser() {
        super(GatewayClientKey::getType, GatewayClientKey::getId, GatewayClientKey::new);
    }
}
