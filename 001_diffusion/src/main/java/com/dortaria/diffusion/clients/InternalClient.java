package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A session held by this server. */
public interface InternalClient extends Client, ClientSession, AuthenticatedPrincipal {
    @Override
    InternalSessionId getSessionId();

    @Override
    ProtocolVersion getProtocolVersion();

    /** @return the session's topic selections by scope */
    CompletableFuture<Map<String, List<InternalTopicSelection>>> getTopicSelections();

    /** Switches conflation of the session's outbound queue. */
    void setConflation(boolean conflate);

    /**
     * Overwrites and removes properties.
     *
     * @return the previous value of each property that changed (null for an added one)
     */
    Map<String, String> setSessionProperties(Map<String, String> overwriteProperties, List<String> removeProperties);

    /** @return whether another server made the session */
    boolean isRemoteServerClient();

    /** Sends a message to the client. */
    void send(Message message);
}
