package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The sessions a fetch returns, the number it selected, or the errors of a filter that did not parse. */
public final class SessionFetchQueryResult implements Serializable {
    /** A result with no sessions. */
    public static final SessionFetchQueryResult EMPTY = new SessionFetchQueryResult(Collections.emptyList(), 0);

    private final List<SessionInfo> sessions;
    private final int totalSelected;
    private final List<ErrorReport> errors;

    /** Constructor for parser errors. */
    public SessionFetchQueryResult(List<ErrorReport> errors) {
        this.sessions = Collections.emptyList();
        this.totalSelected = 0;
        this.errors = errors;
    }

    /** Constructor for sessions. */
    public SessionFetchQueryResult(List<SessionInfo> sessions, int totalSelected) {
        this.sessions = sessions;
        this.totalSelected = totalSelected;
        this.errors = Collections.emptyList();
    }

    /** @return the sessions, ordered by start time */
    public List<SessionInfo> getSessions() {
        return sessions;
    }

    /** @return the number of sessions the filter selected */
    public int getTotalSelected() {
        return totalSelected;
    }

    /** @return the parser errors */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    /** One session: its start time and properties. */
    public static final class SessionInfo implements Serializable {
        private final Long startTime;
        private final Map<String, String> properties;

        /** Constructor. */
        public SessionInfo(Long startTime, Map<String, String> properties) {
            this.startTime = startTime;
            this.properties = properties;
        }

        /** @return the start time in milliseconds */
        public Long getStartTime() {
            return startTime;
        }

        /** @return the properties */
        public Map<String, String> getProperties() {
            return properties;
        }
    }

    /** Merges the results of several servers for one query. */
    public static final class Merger {
        private final SessionFetchQuery query;

        /** Constructor. */
        public Merger(SessionFetchQuery query) {
            this.query = query;
        }

        /** @return both results' sessions, ordered by start time within the query's limits */
        public SessionFetchQueryResult finalise(SessionFetchQueryResult remote, SessionFetchQueryResult local) {
            final List<SessionInfo> all = new ArrayList<>(remote.sessions);
            all.addAll(local.sessions);
            all.sort(Comparator.comparing(SessionInfo::getStartTime));
            return query.constrainedResult(all, remote.totalSelected + local.totalSelected);
        }
    }
}
