package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;

/** A request to switch queue conflation of every session matching a filter. */
public final class SetClientQueueConflationFilterRequest implements Serializable {
    private final String filter;
    private final boolean conflate;

    /** Constructor. */
    public SetClientQueueConflationFilterRequest(String filter, boolean conflate) {
        this.filter = filter;
        this.conflate = conflate;
    }

    /** @return the session filter */
    public String getFilter() {
        return filter;
    }

    /** @return whether the queues should conflate */
    public boolean getConflate() {
        return conflate;
    }
}
