/*
 * Builds the sessions of this server. The constructor folds most of its collaborators into a
 * single ClientContext, with the local host name and the id generator's server instance, and keeps
 * the id generator, default roles, multiplexer and conflation factory for itself. createClient
 * stamps fresh system properties onto a copy of the caller's properties and passes them to
 * ClientImpl.create; createClientForFailover asks the replication strategy for a replicated
 * session and rebuilds it through ClientImpl.createForFailover. Both give the session a factory
 * for its multiplexer client, bound to a connection's protocol version, and the caller completes
 * the connection or reconnection afterwards.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.clients.identity.SessionIdGenerator;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactory;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifier;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.command.sender.ServiceWiringFactory;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerStateImpl;
import com.dortaria.diffusion.replication.session.SessionReplicationStrategy;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/** Creates the sessions of this server. */
@Immutable
public final class ClientFactory {
    private final ClientContext context;
    private final SessionIdGenerator sessionIdGenerator;
    private final ServerMultiplexerStateImpl multiplexer;
    private final DefaultRolesImpl defaultRoles;
    private final ConflatingMessageQueueFactory conflation;

    /** Constructor. */
    public ClientFactory(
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
        SessionIdGenerator sessionIdGenerator,
        MultiplexerManagerImpl multiplexerManager,
        DefaultRolesImpl defaultRoles,
        ConflatingMessageQueueFactory conflation) {
        this.sessionIdGenerator = sessionIdGenerator;
        this.defaultRoles = defaultRoles;
        this.conflation = conflation;
        // The multiplexer is fetched once, here, and shared by the multiplexer clients of every
        // session this factory makes.
        this.multiplexer = multiplexerManager.getMultiplexer();
        // The host name is resolved once, at construction, so every session from this factory
        // carries the same $ServerName.
        this.context = new ClientContext(missingTopicNotifierFactory, serviceWiringFactory, globalSessionMetrics,
            sessionExpiryManager, sessionReplicationStrategy, sessionEventNotifier, reauthenticator, timeoutSupervisor,
            serviceMessageHandler, topicSelectorParser, actionJournaler, lifecycleNotification, sessionIndex,
            hostName(), sessionIdGenerator.getServerInstance());
    }

    private static String hostName() {
        try {
            // getLocalHost throws UnknownHostException when the local name can't be resolved;
            // falling back to "localhost" keeps the factory constructible in that case.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * Creates a CONNECTING session; the caller then completes its connection. The session takes a new
     * {@code $SessionId}, {@code $StartTime}, {@code $ServerName}, {@code $Connector}, {@code $ClientType} and
     * {@code $Transport}; the caller gives the others ({@code $Principal}, {@code $Roles}, {@code $ClientIP}, ...).
     * A session given no roles takes the default roles of its principal.
     */
    public ClientPackageInterface createClient(
        ConnectorContext connectorContext, ConnectionInfo connectionInfo, Map<String, String> properties) {
        // Works on a copy, so the caller's map stays unchanged and the keys put below override any
        // the caller gave: for example, a $SessionId passed in by the caller is replaced by a
        // fresh one.
        final Map<String, String> all = new HashMap<>(properties);
        // Each call draws a new id from the generator; its string form becomes the $SessionId
        // property.
        all.put("$SessionId", sessionIdGenerator.nextSessionId().toString());
        all.put("$StartTime", Long.toString(SystemTime.currentTimeMillis()));
        all.put("$ServerName", context.getServerName());
        all.put("$Connector", connectorContext.getConfiguration().getName());
        all.put("$ClientType", connectionInfo.getConnectionType().getClientType().toString());
        all.put("$Transport", connectionInfo.getConnectionType().getTransportType());
        // $Roles is read back as a set from whatever the caller gave, passed with $Principal to
        // defaultRoles.rolesOf and written back as a string; this is where a session given no
        // roles takes its principal's default roles.
        all.put("$Roles", PropertyUtils.setToString(
            defaultRoles.rolesOf(all.get("$Principal"), PropertyUtils.stringToSet(all.get("$Roles")))));
        // The map passed on holds both the caller's keys and the stamped ones; the session stays
        // CONNECTING until the caller completes its connection.
        return ClientImpl.create(connectorContext, context, multiplexerClients(connectionInfo), connectionInfo, all);
    }

    /**
     * Creates a FAILING_OVER session, with its token, for one that another member held, if it was
     * replicated with the token; the caller then completes its reconnection.
     *
     * @return the session, or null if none was replicated with the id and token
     */
    public ClientPackageInterface createClientForFailover(
        ConnectorContext connectorContext, ConnectionInfo connectionInfo, String sessionId, SessionToken token) {
        // failover yields an Optional that is empty when nothing was replicated under this id and
        // token, and that case maps to the null return; the connectionInfo argument is used only
        // for this lookup.
        return context.getSessionReplicationStrategy().failover(sessionId, token, connectionInfo).map(original -> {
            // The multiplexer factory and the connection info come from the replicated session's
            // own connection, so the protocol version bound into its multiplexer clients is the
            // one recorded there.
            final ClientImpl client = ClientImpl.createForFailover(original, connectorContext, context,
                multiplexerClients(original.getConnectionInfo()), original.getConnectionInfo());
            // Sets the token the client presented on the rebuilt session, replacing whatever
            // createForFailover gave it; the previous token that comes back is dropped.
            client.replaceSessionToken(token);
            // The cast makes the lambda yield Optional<ClientPackageInterface>, so orElse(null)
            // returns the interface type.
            return (ClientPackageInterface) client;
        }).orElse(null);
    }

    /**
     * Returns a lambda capturing the shared multiplexer, the conflation factory and this
     * connection's protocol version, read when the lambda runs; the session supplies the other six
     * arguments when it builds its multiplexer client.
     */
    private ServerMultiplexerClientFactory multiplexerClients(ConnectionInfo connectionInfo) {
        return (client, config, queue, recovery, callbacks, metrics) -> new ServerMultiplexerClient(
            client, config, queue, recovery, callbacks, metrics, multiplexer, connectionInfo.getProtocolVersion(),
            conflation);
    }

    /** Creates the multiplexer client of a session. */
    @FunctionalInterface
    public interface ServerMultiplexerClientFactory {
        /** @return the multiplexer client */
        PackageServerMultiplexerClient createMultiplexerClient(ServerMultiplexerClientCallbacks client,
            ConnectorConfig connectorConfig, OutboundQueueConfiguration queueConfiguration, int recoveryBufferSize,
            ClientMessageQueueCallbacks queueCallbacks, SessionMetrics metrics);
    }
}
