package com.dortaria.diffusion.client.features.control.topics;

/**
 * Session trees: session paths mapped to topic tree branches.
 */
public interface SessionTrees {

    /**
     * A mapping of sessions to a topic tree branch.
     */
    interface BranchMapping {

        /** @return the topic tree branch */
        String getTopicTreeBranch();
    }
}
