package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * What a service may know of the session that sent a request.
 */
public interface SessionDescription {

    /**
     * @return the session's identity
     */
    SessionId getSessionId();

    /**
     * @return the protocol version the session speaks
     */
    ProtocolVersion getProtocolVersion();
}
