package com.dortaria.diffusion.servers;

/**
 * The remote server manager.
 */
public final class RemoteServerManagerImpl {

    /** @param manager the primary link manager */
    public void setPrimaryLinkManager(RemoteServerPrimaryLinkManager manager) {
    }
}
