/*
 * Keeps gateway clients in the store file gateway-clients.store, written and read through
 * GatewayClientPersistenceSerialiser as a type and id pair and looked up by each key's toString.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored gateway clients, keyed by the string form of their keys.
 */
@ThreadSafe
public final class GatewayClientFileStoreImpl extends AbstractFileStore<GatewayClientKey> {

    /** Constructor. */
    public GatewayClientFileStoreImpl(Directories directories, GatewayClientPersistenceSerialiser serialiser) {
        super(directories, "gateway-clients.store", serialiser, GatewayClientKey::toString);
    }
}
