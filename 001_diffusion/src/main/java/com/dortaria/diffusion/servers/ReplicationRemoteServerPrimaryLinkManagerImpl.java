package com.dortaria.diffusion.servers;

/**
 * The remote server primary link manager of a server in a cluster, which DiffusionController
 * looks up as its interface.
 */
public final class ReplicationRemoteServerPrimaryLinkManagerImpl implements RemoteServerPrimaryLinkManager {
}
