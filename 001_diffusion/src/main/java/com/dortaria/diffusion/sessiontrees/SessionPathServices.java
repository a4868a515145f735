package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.List;

/**
 * Keeps the topic tree's potential session paths up to date.
 */
public interface SessionPathServices {

    /** The branch mappings of a session tree branch changed; an empty list means it has none. */
    void updatePotentialSessionPaths(String sourceBranch, List<? extends SessionTrees.BranchMapping> branchMappings);
}
