package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult.SessionInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** Fetches the properties of the sessions matching a filter, at most {@code limit} of them (0: all). */
public final class SessionFetchQuery implements Serializable {
    private final String filter;
    private final Set<String> requestedProperties;
    private final int limit;

    /** Constructor; null properties asks for all of them. */
    public SessionFetchQuery(String filter, Set<String> requestedProperties, int limit) {
        this.filter = filter;
        this.requestedProperties = requestedProperties;
        this.limit = limit;
    }

    /** @return the session filter */
    public String getFilter() {
        return filter;
    }

    /** @return the properties to fetch, or null for all */
    public Set<String> getRequestedProperties() {
        return requestedProperties;
    }

    /**
     * @param sessions sessions ordered by start time
     * @param totalSelected the number of sessions the filter selected
     * @return the result holding the first sessions within the limit
     */
    public SessionFetchQueryResult constrainedResult(List<SessionInfo> sessions, int totalSelected) {
        final List<SessionInfo> kept = limit > 0 && sessions.size() > limit ? sessions.subList(0, limit) : sessions;
        return new SessionFetchQueryResult(kept, totalSelected);
    }
}
