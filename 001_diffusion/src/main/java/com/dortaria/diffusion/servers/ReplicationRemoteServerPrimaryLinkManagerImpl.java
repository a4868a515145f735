package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl;

import net.jcip.annotations.Immutable;

/**
 * The remote server primary link manager of a server in a cluster, which DiffusionController
 * looks up as its interface. Each member links to its acceptors as a standalone server does.
 */
@Immutable
public final class ReplicationRemoteServerPrimaryLinkManagerImpl extends RemoteServerPrimaryLinkManagerImpl {

    /** Constructor. */
    public ReplicationRemoteServerPrimaryLinkManagerImpl(ReversePrimaryConnectorImpl connector) {
        super(connector);
    }
}
