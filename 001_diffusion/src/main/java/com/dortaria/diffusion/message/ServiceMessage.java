package com.dortaria.diffusion.message;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/** A request to a service, or a response, within a conversation (none for a one-way request). */
@Immutable
public final class ServiceMessage implements Message {
    private final int serviceId;
    private final ConversationId conversationId;
    private final Object body;

    /** Constructor. */
    public ServiceMessage(int serviceId, ConversationId conversationId, Object body) {
        this.serviceId = serviceId;
        this.conversationId = conversationId;
        this.body = body;
    }

    /** @return the id of the service */
    public int getServiceId() {
        return serviceId;
    }

    /** @return the conversation, or null for a one-way request */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /** @return the request or response */
    public Object getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "ServiceMessage[" + serviceId + ", " + conversationId + "]";
    }
}
