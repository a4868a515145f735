package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.persistence.file.GatewayClientFileStoreImpl;

/**
 * The gateway clients of a server in a cluster. They are kept as a standalone server keeps them;
 * they are not replicated.
 */
public final class ReplicationGatewayServicesImpl extends GatewayServicesImpl {

    /**
     * @param fileStore keeps the known clients
     * @param clientSessions the local sessions
     */
    public ReplicationGatewayServicesImpl(GatewayClientFileStoreImpl fileStore, ClientSessions clientSessions) {
        super(fileStore, clientSessions);
    }
}
