package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.io.Serializable;
import java.util.Set;

/** Registers a session-event listener for the sessions matching a filter. */
public final class SessionEventListenerRegistrationRequest implements Serializable {
    private final ConversationId conversationId;
    private final String filter;
    private final Set<String> requestedProperties;

    /** Constructor. */
    public SessionEventListenerRegistrationRequest(
        ConversationId conversationId, String filter, Set<String> requestedProperties) {
        this.conversationId = conversationId;
        this.filter = filter;
        this.requestedProperties = requestedProperties;
    }

    /** @return the conversation that receives the events */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /** @return the session filter, or null for every session */
    public String getFilter() {
        return filter;
    }

    /** @return the properties to report */
    public Set<String> getRequestedProperties() {
        return requestedProperties;
    }
}
