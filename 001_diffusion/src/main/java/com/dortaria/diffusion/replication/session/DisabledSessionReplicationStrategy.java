/*
 * Implements session replication as a set of no-ops. Creating a session completes at once,
 * recovery never finds selections, and updates to properties or selections are ignored. The class
 * keeps no state.
 */
package com.dortaria.diffusion.replication.session;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selections.ScopedTopicSelections;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/** Replicates nothing: sessions connect at once and none can fail over. */
@Immutable
public class DisabledSessionReplicationStrategy implements SessionReplicationStrategy {
    @Override
    public CompletableFuture<?> createSession(ClientInfo session, InboundHandshake handshake) {
        // A future that is already complete, with a null result, lets callers continue immediately
        // without waiting on any cluster write.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Optional<ScopedTopicSelections> recover(ClientInfo session, ClientInfo original) {
        // An empty result means there are no replicated selections to restore, whatever the
        // original session held.
        return Optional.empty();
    }

    /**
     * Property changes stay local to this server.
     */
    @Override
    public void updateSessionProperties(InternalSessionId sessionId, SessionToken token, Map<String, String> properties) {
        // Nothing is replicated.
    }

    /**
     * Selections are not recorded, which is why recover can never return any.
     */
    @Override
    public void onSelection(InternalSessionId sessionId, SessionToken token, String scope,
        InternalTopicSelector selector, TopicSelection.Type type) {
        // Nothing is replicated.
    }

    @Override
    public void onRemoveSelectionFromAllScopes(
        InternalSessionId sessionId, SessionToken token, InternalTopicSelector selector) {
        // Nothing is replicated.
    }
}
