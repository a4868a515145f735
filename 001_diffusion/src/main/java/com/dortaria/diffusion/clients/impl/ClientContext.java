/*
 * Holds the collaborators that the sessions of one server share, bundled once by ClientFactory
 * together with the local host name and the id generator's server instance, and handed out through
 * package-private getters, with only the topic selector parser public. ClientFactory passes its
 * single context to every ClientImpl it creates, for new sessions and failed-over ones alike, so
 * any state kept in these collaborators is shared by all of those sessions. Besides the getters,
 * the context owns a CloseLogger of its own and turns session properties into a map for the
 * journal.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.command.sender.ServiceWiringFactory;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/** The collaborators every session of the server shares. */
@Immutable
public final class ClientContext {
    private final MissingTopicNotifierFactory missingTopicNotifierFactory;
    private final ServiceWiringFactory serviceWiringFactory;
    private final SessionMetrics globalSessionMetrics;
    private final SessionExpiryManager sessionExpiryManager;
    private final SessionReplicationStrategy sessionReplicationStrategy;
    private final SessionEventNotifier sessionEventNotifier;
    private final Reauthenticator reauthenticator;
    private final TimeoutSupervisor timeoutSupervisor;
    private final ServiceMessageHandler serviceMessageHandler;
    private final ServerTopicSelectorParser topicSelectorParser;
    private final ActionJournaler actionJournaler;
    private final LifecycleNotification lifecycleNotification;
    private final SessionIndex sessionIndex;
    /**
     * Host name of the local machine as ClientFactory resolved it, or "localhost" when that
     * failed; ClientFactory also stamps it into each new session's $ServerName property.
     */
    private final String serverName;
    /**
     * ClientFactory fills this from SessionIdGenerator.getServerInstance(), so it matches the
     * instance part of the ids of the sessions it creates.
     */
    private final long serverInstance;
    /**
     * Made here rather than passed in, so each context, and thus each ClientFactory, has its own
     * logger.
     */
    private final CloseLogger closeLogger = new CloseLogger();

    /**
     * Package-private: ClientFactory builds one in its own constructor from most of its arguments,
     * the host name and the generator's server instance.
     */
    ClientContext(
        MissingTopicNotifierFactory missingTopicNotifierFactory,
        ServiceWiringFactory serviceWiringFactory,
        SessionMetrics globalSessionMetrics,
        SessionExpiryManager sessionExpiryManager,
        SessionReplicationStrategy sessionReplicationStrategy,
        SessionEventNotifier sessionEventNotifier,
        Reauthenticator reauthenticator,
        TimeoutSupervisor timeoutSupervisor,
        ServiceMessageHandler serviceMessageHandler,
        ServerTopicSelectorParser topicSelectorParser,
        ActionJournaler actionJournaler,
        LifecycleNotification lifecycleNotification,
        SessionIndex sessionIndex,
        String serverName,
        long serverInstance) {
        this.missingTopicNotifierFactory = missingTopicNotifierFactory;
        this.serviceWiringFactory = serviceWiringFactory;
        this.globalSessionMetrics = globalSessionMetrics;
        this.sessionExpiryManager = sessionExpiryManager;
        this.sessionReplicationStrategy = sessionReplicationStrategy;
        this.sessionEventNotifier = sessionEventNotifier;
        this.reauthenticator = reauthenticator;
        this.timeoutSupervisor = timeoutSupervisor;
        this.serviceMessageHandler = serviceMessageHandler;
        this.topicSelectorParser = topicSelectorParser;
        this.actionJournaler = actionJournaler;
        this.lifecycleNotification = lifecycleNotification;
        this.sessionIndex = sessionIndex;
        this.serverName = serverName;
        this.serverInstance = serverInstance;
    }

    MissingTopicNotifierFactory getMissingTopicNotifierFactory() {
        return missingTopicNotifierFactory;
    }

    ServiceWiringFactory getServiceWiringFactory() {
        return serviceWiringFactory;
    }

    SessionMetrics getGlobalSessionMetrics() {
        return globalSessionMetrics;
    }

    SessionExpiryManager getSessionExpiryManager() {
        return sessionExpiryManager;
    }

    SessionReplicationStrategy getSessionReplicationStrategy() {
        return sessionReplicationStrategy;
    }

    SessionEventNotifier getSessionEventNotifier() {
        return sessionEventNotifier;
    }

    String getServerName() {
        return serverName;
    }

    Reauthenticator getReauthenticator() {
        return reauthenticator;
    }

    TimeoutSupervisor getTimeoutSupervisor() {
        return timeoutSupervisor;
    }

    CloseLogger getCloseLogger() {
        return closeLogger;
    }

    ServiceMessageHandler getServiceMessageHandler() {
        return serviceMessageHandler;
    }

    /** @return the topic selector parser */
    public ServerTopicSelectorParser getTopicSelectorParser() {
        return topicSelectorParser;
    }

    ActionJournaler getActionJournaler() {
        return actionJournaler;
    }

    LifecycleNotification getLifecycleNotification() {
        return lifecycleNotification;
    }

    SessionIndex getSessionIndex() {
        return sessionIndex;
    }

    long getServerInstance() {
        return serverInstance;
    }

    /**
     * Copies into a new HashMap, so the journal gets a mutable map, typed with Object values, that
     * is detached from whatever getAllProperties returns; later changes to either side don't reach
     * the other.
     */
    Map<String, Object> formatJournableProperties(SessionProperties properties) {
        return new HashMap<>(properties.getAllProperties());
    }
}
