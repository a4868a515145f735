/*
 * Holds one branch mapping as its session filter text and target topic tree branch, together with
 * the query parsed from that filter, so a session's properties can be tested without parsing
 * again. Only the two strings are serialised.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping with its parsed session filter.
 */
@Immutable
public final class InternalBranchMapping implements SessionTrees.BranchMapping, Serializable {

    private final String sessionFilter;
    private final String topicTreeBranch;
    /**
     * Transient, so a serialised copy carries only the filter text and the branch; the parsed
     * query stays with the instance that was built with it.
     */
    private final transient Query<SessionProperties> query;

    InternalBranchMapping(String sessionFilter, String topicTreeBranch, Query<SessionProperties> query) {
        this.sessionFilter = sessionFilter;
        this.topicTreeBranch = topicTreeBranch;
        this.query = query;
    }

    @Override
    public String getSessionFilter() {
        return sessionFilter;
    }

    @Override
    public String getTopicTreeBranch() {
        return topicTreeBranch;
    }

    /** @return whether the session filter matches the properties */
    boolean test(SessionProperties properties) {
        // Each call makes new default QueryOptions, so tests share no option state.
        return query.matches(properties, new QueryOptions());
    }
}
