package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.io.Serializable;
import java.util.Set;

/** Registers (properties given) or clears (null) the caller's session-properties listener. */
public final class SessionPropertiesListenerRegistrationRequest implements Serializable {
    private final ConversationId conversationId;
    private final Set<String> requestedProperties;

    /** Constructor. */
    public SessionPropertiesListenerRegistrationRequest(ConversationId conversationId, Set<String> requestedProperties) {
        this.conversationId = conversationId;
        this.requestedProperties = requestedProperties;
    }

    /** @return the conversation that receives the notifications */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /** @return the properties to notify, or null to clear the listener */
    public Set<String> getRequestedProperties() {
        return requestedProperties;
    }
}
