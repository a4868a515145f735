/*
 * Pairs a session tree branch with an unmodifiable copy of its branch mappings, taken once in the
 * constructor and returned as is.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping table.
 */
@Immutable
public final class BranchMappingTableImpl implements SessionTrees.BranchMappingTable, Serializable {

    private final String sessionTreeBranch;
    private final List<SessionTrees.BranchMapping> mappings;

    /**
     * Constructor.
     */
    public BranchMappingTableImpl(String sessionTreeBranch, List<SessionTrees.BranchMapping> mappings) {
        this.sessionTreeBranch = sessionTreeBranch;
        // List.copyOf detaches the table from the caller's list, so later changes to that list are
        // not seen; a null list or a null mapping throws NullPointerException here.
        this.mappings = List.copyOf(mappings);
    }

    @Override
    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    @Override
    public List<SessionTrees.BranchMapping> getBranchMappings() {
        return mappings;
    }
}
