package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.InternalClient;

/** The sessions this server holds, by id. */
public interface ClientSessions {
    /** @return the session, or null if this server does not hold it */
    Client getClient(SessionId sessionId);

    /** @return the session, or null if this server does not hold it */
    InternalClient getInternalClient(SessionId sessionId);
}
