package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Manages the remote servers. Callers check permissions.
 */
public interface RemoteServerServices {

    /** Creates a remote server, unless one of the name exists or the definition is not valid. */
    CompletionStage<CreateRemoteServerResult> createRemoteServer(SessionDescription session,
        RemoteServerDefinition definition);

    /** @return the remote servers, in name order */
    List<RemoteServers.RemoteServer> getRemoteServers();

    /** Removes a remote server; an unknown name is ignored. */
    CompletionStage<Void> removeRemoteServer(SessionDescription session, String name);
}
