/*
 * Returns one shared factory for every protocol version; each sender it makes wraps an event as a
 * SessionPropertiesEvent tagged with the listener's conversation id and sends it one-way to the
 * listener.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/** Every protocol version receives events as one-way {@link CommonServices#SESSION_PROPERTIES_EVENT} requests. */
@Immutable
public final class SessionEventSenderFactoriesImpl implements SessionEventSenderFactories {
    /**
     * Holds no state of its own, so one instance serves every listener; each created sender
     * captures its conversation id, listener and locator.
     */
    private static final SessionEventSenderFactory FACTORY = (cid, listener, locator) -> (type, sessionId, properties) ->
        locator.send(listener, CommonServices.SESSION_PROPERTIES_EVENT,
            new SessionPropertiesEvent(cid, type, sessionId, properties));

    @Override
    public SessionEventSenderFactory getFactory(ProtocolVersion protocolVersion) {
        return FACTORY;
    }
}
