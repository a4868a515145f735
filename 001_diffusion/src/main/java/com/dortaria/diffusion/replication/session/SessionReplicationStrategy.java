package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Copies sessions to the cluster so that another server can take them over. */
public interface SessionReplicationStrategy {
    /** Records a new session; completes when it may connect. */
    CompletableFuture<?> createSession(ClientInfo session, InboundHandshake handshake);

    /**
     * @param sessionId the id of a session that reconnects to a server that does not hold it
     * @param token the token it reconnects with
     * @param connection the new connection
     * @return the session's replicated details, if it was replicated with that token
     */
    default Optional<ClientInfo> failover(String sessionId, SessionToken token, ConnectionInfo connection) {
        return Optional.empty();
    }

    /** @return the replicated selections of a session failing over, if it was replicated */
    Optional<ScopedTopicSelections> recover(ClientInfo session, ClientInfo original);

    /** Records a session's new properties. */
    void updateSessionProperties(InternalSessionId sessionId, SessionToken token, Map<String, String> properties);

    /** Records a selection of a session. */
    void onSelection(InternalSessionId sessionId, SessionToken token, String scope, InternalTopicSelector selector,
        TopicSelection.Type type);

    /** Records the removal of a selector from every scope of a session. */
    void onRemoveSelectionFromAllScopes(InternalSessionId sessionId, SessionToken token, InternalTopicSelector selector);

    /** Forgets a session that has closed for good, so that no other server can take it over. */
    default void onSessionClose(InternalSessionId sessionId) {
        // Nothing is replicated.
    }
}
