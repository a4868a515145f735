package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.topics.Topic;

import java.util.Set;

/**
 * Answers questions about session tree branch mappings.
 */
public interface BranchMappingQuery {

    /** @return whether the path lies in a session tree branch that has mappings */
    boolean belongsToSourceBranch(String path);

    /** @return whether the session path maps to a topic that exists */
    boolean isPotentialSessionPathWithTargetTopic(String sessionPath);

    /** @return the session paths that may map to the topic path */
    Set<String> sessionPathsFor(String topicPath);

    /** The topic a session path shows each session. */
    @FunctionalInterface
    interface BranchMappingsForSessionPath {

        /** @return the topic the session sees at the session path, or null */
        Topic targetFor(ClientSession session);
    }
}
