package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/** What a session's multiplexer client tells the session, which is the principal its reads are checked for. */
public interface ServerMultiplexerClientCallbacks extends AuthenticatedPrincipal {
    /** @return the session's id */
    InternalSessionId getSessionId();

    /** A selection was made in a scope. */
    void onSelection(String scope, InternalTopicSelector selector, TopicSelection.Type selectionType);

    /** A selector was removed from every scope. */
    void onRemoveSelectionFromAllScopes(InternalTopicSelector selector);

    /** The channel wrote messages. */
    void messageSendComplete(MultiplexerState state, MessageChannelListener.SendResult result, int messageCount,
        int billedMessageCount, int bytesWritten, long startTime);

    /** Records whether the session satisfies a remote topic removal condition. */
    void setRemoteTopicRemovalState(Topic topic, boolean satisfied);
}
