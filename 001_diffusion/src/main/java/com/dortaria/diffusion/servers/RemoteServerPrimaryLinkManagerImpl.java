package com.dortaria.diffusion.servers;

/**
 * The remote server primary link manager.
 */
public final class RemoteServerPrimaryLinkManagerImpl implements RemoteServerPrimaryLinkManager {
}
