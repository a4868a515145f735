/*
 * Keeps remote server definitions in remote-servers.store using RemoteServerPersistenceSerialiser,
 * with each entry looked up by the server's name.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored remote servers, keyed by name.
 */
@ThreadSafe
public final class RemoteServerFileStoreImpl extends AbstractFileStore<RemoteServers.RemoteServer> {

    /** Constructor. */
    public RemoteServerFileStoreImpl(Directories directories, RemoteServerPersistenceSerialiser serialiser) {
        super(directories, "remote-servers.store", serialiser, RemoteServers.RemoteServer::getName);
    }
}
