package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The remote server created, or the errors that prevented it.
 */
@Immutable
public final class CreateRemoteServerResult implements Serializable {
    private final RemoteServers.RemoteServer theServer;
    private final List<ErrorReport> theErrors;

    /** Constructor. */
    public CreateRemoteServerResult(RemoteServers.RemoteServer server, List<ErrorReport> errors) {
        theServer = server;
        theErrors = List.copyOf(errors);
    }

    /** @return the server created, or null */
    public RemoteServers.RemoteServer getServer() {
        return theServer;
    }

    /** @return the errors, empty if the server was created */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }
}
