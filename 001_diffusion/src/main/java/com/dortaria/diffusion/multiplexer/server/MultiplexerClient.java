package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

/** A session's multiplexer client, as the multiplexer that subscribes it sees it. */
public interface MultiplexerClient {
    /** @return the session, whose permission to read a topic is checked */
    AuthenticatedPrincipal getSession();

    /** @return the protocol of the session */
    ProtocolVersion getProtocol();

    /** @return whether a selection of the session, in any scope, selects the path */
    boolean selects(String path);

    /** Queues a message to the session. */
    void sendMessage(Message message);
}
