package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.replication.hazelcast.SessionsMapConfigurator;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.repackaged.picocontainer.Startable;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * The session replication of a server in a cluster: each session's token, reconnection period,
 * properties and selections are kept in a cluster map under its id, so that another member can take
 * the session over when its client reconnects there with the token, with its selections restored.
 * A session that closes is forgotten, unless this member is stopping: then the others take its sessions over.
 */
@ThreadSafe
public final class EnabledSessionReplicationStrategy implements SessionReplicationStrategy, Startable {
    private final IMap<String, ReplicatedSession> theSessions;
    private final ServerTopicSelectorParser theParser;
    private volatile boolean theMemberStopping;

    /**
     * @param hazelcast the local member
     * @param parser parses the replicated selectors
     */
    public EnabledSessionReplicationStrategy(HazelcastInstance hazelcast, ServerTopicSelectorParser parser) {
        theSessions = hazelcast.getMap(SessionsMapConfigurator.SESSIONS_MAP);
        theParser = parser;
    }

    @Override
    public CompletableFuture<?> createSession(ClientInfo session, InboundHandshake handshake) {
        return theSessions.setAsync(session.getSessionProperties().get("$SessionId"),
            new ReplicatedSession(session.getSessionToken().toBytes(),
                session.getConnectionInfo().getClientProposedReconnectTime(),
                new HashMap<>(session.getSessionProperties()), new ArrayList<>())).toCompletableFuture();
    }

    @Override
    public Optional<ClientInfo> failover(String sessionId, SessionToken token, ConnectionInfo connection) {
        final ReplicatedSession session = theSessions.get(sessionId);
        return session == null || !Arrays.equals(session.token(), token.toBytes()) ? Optional.empty() :
            Optional.of(new ClientInfo(token, new ConnectionInfo(connection.getProtocolVersion(),
                connection.getConnectionType(), session.reconnectPeriod()), session.properties()));
    }

    @Override
    public Optional<ScopedTopicSelections> recover(ClientInfo session, ClientInfo original) {
        final ReplicatedSession replicated = theSessions.get(session.getSessionProperties().get("$SessionId"));
        if (replicated == null) {
            return Optional.empty();
        }
        final Map<String, List<InternalTopicSelection>> selections = new LinkedHashMap<>();
        replicated.selections().forEach(s -> selections.computeIfAbsent(s.scope(), k -> new ArrayList<>())
            .add(new InternalTopicSelection(theParser.parse(s.expression()), s.type())));
        return Optional.of(new ScopedTopicSelections(selections));
    }

    @Override
    public synchronized void updateSessionProperties(
        InternalSessionId sessionId, SessionToken token, Map<String, String> properties) {
        final ReplicatedSession session = theSessions.get(sessionId.toString());
        if (session != null) {
            theSessions.set(sessionId.toString(), new ReplicatedSession(session.token(), session.reconnectPeriod(),
                new HashMap<>(properties), session.selections()));
        }
    }

    @Override
    public synchronized void onSelection(InternalSessionId sessionId, SessionToken token, String scope,
        InternalTopicSelector selector, TopicSelection.Type type) {
        final ReplicatedSession session = theSessions.get(sessionId.toString());
        if (session != null) {
            session.selections().add(new Selection(scope, selector.getExpression(), type));
            theSessions.set(sessionId.toString(), session);
        }
    }

    @Override
    public synchronized void onRemoveSelectionFromAllScopes(
        InternalSessionId sessionId, SessionToken token, InternalTopicSelector selector) {
        final ReplicatedSession session = theSessions.get(sessionId.toString());
        if (session != null) {
            session.selections().removeIf(s -> s.expression().equals(selector.getExpression()));
            theSessions.set(sessionId.toString(), session);
        }
    }

    @Override
    public synchronized void onSessionClose(InternalSessionId sessionId) {
        if (!theMemberStopping) {
            theSessions.delete(sessionId.toString());
        }
    }

    @Override
    public void start() {
        // Sessions are replicated as they connect.
    }

    @Override
    public void stop() {
        theMemberStopping = true;
    }

    /**
     * A session as the cluster keeps it.
     *
     * @param token the session's token
     * @param reconnectPeriod how long its client asked the server to keep it when disconnected
     * @param properties its properties
     * @param selections its selections and deselections, in order
     */
    public record ReplicatedSession(byte[] token, long reconnectPeriod, HashMap<String, String> properties,
        ArrayList<Selection> selections) implements Serializable {
    }

    /**
     * A selection or deselection of a session.
     *
     * @param scope the scope
     * @param expression the selector's expression
     * @param type selection or deselection
     */
    public record Selection(String scope, String expression, TopicSelection.Type type) implements Serializable {
    }
}
