package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;

/** A request to subscribe or unsubscribe one session to a topic selector in a scope. */
public final class SubscriptionRequest implements Serializable {
    private final SessionId sessionId;
    private final String selectorExpression;
    private final String scope;

    /** Constructor. */
    public SubscriptionRequest(SessionId sessionId, String selectorExpression, String scope) {
        this.sessionId = sessionId;
        this.selectorExpression = selectorExpression;
        this.scope = scope;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return the topic selector expression */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    /** @return the selection scope */
    public String getScope() {
        return scope;
    }
}
