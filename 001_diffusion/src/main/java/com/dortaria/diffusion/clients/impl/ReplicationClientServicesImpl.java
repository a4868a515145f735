package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * The client services of a server in a cluster. They act on the local sessions only, as those of
 * a standalone server do.
 */
public final class ReplicationClientServicesImpl extends ClientServicesImpl {

    /**
     * @param clientSessions the local sessions
     * @param topicSelectorParser parses topic selectors
     * @param sessionIndex indexes the sessions by their properties
     */
    public ReplicationClientServicesImpl(
        ClientSessions clientSessions, ServerTopicSelectorParser topicSelectorParser, SessionIndex sessionIndex) {
        super(clientSessions, topicSelectorParser, sessionIndex);
    }
}
