package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;

/**
 * The session event listeners of a server in a cluster. They hear of the local sessions, as those
 * of a standalone server do.
 */
public final class ReplicationSessionEventServicesImpl extends SessionEventServicesImpl {

    /**
     * @param sessionIndex indexes the local sessions
     * @param senderFactories makes the senders of the events
     * @param serviceLocator finds the listeners' services
     */
    public ReplicationSessionEventServicesImpl(
        SessionIndex sessionIndex,
        SessionEventSenderFactories senderFactories,
        OneWayServiceLocator serviceLocator) {
        super(sessionIndex, senderFactories, serviceLocator);
    }
}
