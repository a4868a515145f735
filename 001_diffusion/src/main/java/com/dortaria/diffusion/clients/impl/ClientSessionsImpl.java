/*
 * Answers both the public and the internal session lookup by delegating each to the same client
 * manager.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;

import net.jcip.annotations.Immutable;

/** The sessions the client manager holds. */
@Immutable
public final class ClientSessionsImpl implements ClientSessions {
    private final ClientManagerImpl clientManager;

    /** Constructor. */
    public ClientSessionsImpl(ClientManagerImpl clientManager) {
        this.clientManager = clientManager;
    }

    @Override
    public Client getClient(SessionId sessionId) {
        return clientManager.getClient(sessionId);
    }

    @Override
    public InternalClient getInternalClient(SessionId sessionId) {
        // The manager's one lookup result is returned as an InternalClient here and as a Client
        // above, so its declared type must satisfy both interfaces.
        return clientManager.getClient(sessionId);
    }
}
