/*
 * Holds a session filter and a topic tree branch exactly as given, with no parsing or checks, and
 * writes them as one string.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping: a session filter, not yet parsed, and a topic tree branch.
 */
@Immutable
public final class BranchMappingImpl implements SessionTrees.BranchMapping, Serializable {
    private final String theSessionFilter;
    private final String theTopicTreeBranch;

    /** Constructor. */
    public BranchMappingImpl(String sessionFilter, String topicTreeBranch) {
        theSessionFilter = sessionFilter;
        theTopicTreeBranch = topicTreeBranch;
    }

    @Override
    public String getSessionFilter() {
        return theSessionFilter;
    }

    @Override
    public String getTopicTreeBranch() {
        return theTopicTreeBranch;
    }

    @Override
    public String toString() {
        // For filter f and branch a/b this gives "f -> a/b"; a null field prints as null.
        return theSessionFilter + " -> " + theTopicTreeBranch;
    }
}
