package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/** The sender factory of each protocol version. */
public interface SessionEventSenderFactories {
    /** @return the factory for clients of the protocol version */
    SessionEventSenderFactory getFactory(ProtocolVersion protocolVersion);
}
