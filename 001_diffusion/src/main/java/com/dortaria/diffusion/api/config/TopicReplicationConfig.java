package com.dortaria.diffusion.api.config;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The configuration of topic replication.
 */
@Immutable
public final class TopicReplicationConfig {

    private final boolean enabled;
    private final Set<String> includedPaths;
    private final Set<String> excludedPaths;

    /**
     * @param enabled whether topics are replicated
     * @param includedPaths the paths below which topics are replicated; empty for all
     * @param excludedPaths the paths below which topics are not replicated
     */
    public TopicReplicationConfig(boolean enabled, Set<String> includedPaths, Set<String> excludedPaths) {
        this.enabled = enabled;
        this.includedPaths = Set.copyOf(includedPaths);
        this.excludedPaths = Set.copyOf(excludedPaths);
    }

    /** @return whether topics are replicated */
    public boolean isEnabled() {
        return enabled;
    }

    /** @return the paths below which topics are replicated; empty for all */
    public Set<String> getIncludedPaths() {
        return includedPaths;
    }

    /** @return the paths below which topics are not replicated */
    public Set<String> getExcludedPaths() {
        return excludedPaths;
    }
}
