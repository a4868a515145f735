package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;

/** A request to subscribe or unsubscribe every matching session to a topic selector in a scope. */
public final class SubscriptionByFilterRequest implements Serializable {
    private final String sessionFilter;
    private final String selectorExpression;
    private final String scope;

    /** Constructor. */
    public SubscriptionByFilterRequest(String sessionFilter, String selectorExpression, String scope) {
        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
        this.scope = scope;
    }

    /** @return the session filter */
    public String getSessionFilter() {
        return sessionFilter;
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
