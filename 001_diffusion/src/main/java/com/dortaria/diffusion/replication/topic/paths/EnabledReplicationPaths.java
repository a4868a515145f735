package com.dortaria.diffusion.replication.topic.paths;

import com.dortaria.diffusion.api.config.TopicReplicationConfig;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The paths whose topics are replicated: those at or below an included path if any are
 * configured, otherwise all but those at or below an excluded path.
 */
@Immutable
public final class EnabledReplicationPaths {

    private final Set<String> theIncluded;
    private final Set<String> theExcluded;

    /** @param config the topic replication configuration */
    public EnabledReplicationPaths(TopicReplicationConfig config) {
        theIncluded = config.getIncludedPaths();
        theExcluded = config.getExcludedPaths();
    }

    /**
     * @param path a topic path
     * @return whether the topic at the path is replicated
     */
    public boolean isReplicated(String path) {
        return theIncluded.isEmpty() ? !isBelowAny(path, theExcluded) : isBelowAny(path, theIncluded);
    }

    private static boolean isBelowAny(String path, Set<String> roots) {
        return roots.stream().anyMatch(root -> path.equals(root) || path.startsWith(root + "/"));
    }
}
