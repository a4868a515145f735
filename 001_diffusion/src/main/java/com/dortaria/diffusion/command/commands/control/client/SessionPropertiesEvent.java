package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.conversation.ConversationId;

import java.io.Serializable;
import java.util.Map;

import net.jcip.annotations.Immutable;

/** Tells a listening session of an event of another session. */
@Immutable
public final class SessionPropertiesEvent implements Serializable {
    private final ConversationId conversationId;
    private final Type type;
    private final SessionId sessionId;
    private final Map<String, String> properties;

    /** Constructor. */
    public SessionPropertiesEvent(ConversationId conversationId, Type type, SessionId sessionId, Map<String, String> properties) {
        this.conversationId = conversationId;
        this.type = type;
        this.sessionId = sessionId;
        this.properties = properties;
    }

    /** @return the listener's conversation */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /** @return what happened */
    public Type getType() {
        return type;
    }

    /** @return the session it happened to */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return the session's properties that the listener asked for */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** What happened to the session. */
    public enum Type {
        /** It opened. */
        OPENED,
        /** Its properties changed. */
        UPDATED,
        /** Its client reconnected. */
        RECONNECTED,
        /** It moved here from another server. */
        FAILED_OVER,
        /** Its client disconnected. */
        DISCONNECTED,
        /** It closed. */
        CLOSED
    }
}
