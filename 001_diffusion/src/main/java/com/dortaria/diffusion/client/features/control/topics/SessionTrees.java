package com.dortaria.diffusion.client.features.control.topics;

import java.util.List;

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

        /** @return the filter selecting the sessions the mapping applies to */
        String getSessionFilter();
    }

    /**
     * The mappings of a session tree branch, tried in order: the first whose session filter
     * matches a session decides the topic tree branch that session sees.
     */
    interface BranchMappingTable {

        /** @return the session tree branch */
        String getSessionTreeBranch();

        /** @return the mappings in order */
        List<BranchMapping> getBranchMappings();
    }

    /**
     * Thrown when a branch mapping table is invalid.
     */
    final class InvalidBranchMappingException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * @param message what is invalid
         */
        public InvalidBranchMappingException(String message) {
            super(message);
        }
    }
}
