package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.persistence.file.RemoteServerFileStoreImpl;

/**
 * The remote servers of a server in a cluster. They are kept as a standalone server keeps them;
 * they are not replicated.
 */
public final class ReplicationRemoteServerServicesImpl extends RemoteServerServicesImpl {

    /**
     * @param fileStore keeps the remote servers
     * @param manager keeps their links
     */
    public ReplicationRemoteServerServicesImpl(RemoteServerFileStoreImpl fileStore, RemoteServerManagerImpl manager) {
        super(fileStore, manager);
    }
}
