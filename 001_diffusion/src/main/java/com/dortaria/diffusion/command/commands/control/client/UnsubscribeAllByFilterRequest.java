package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;

/** A request to unsubscribe every matching session from a topic selector in every scope. */
public final class UnsubscribeAllByFilterRequest implements Serializable {
    private final String sessionFilter;
    private final String selectorExpression;

    /** Constructor. */
    public UnsubscribeAllByFilterRequest(String sessionFilter, String selectorExpression) {
        this.sessionFilter = sessionFilter;
        this.selectorExpression = selectorExpression;
    }

    /** @return the session filter */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /** @return the topic selector expression */
    public String getSelectorExpression() {
        return selectorExpression;
    }
}
