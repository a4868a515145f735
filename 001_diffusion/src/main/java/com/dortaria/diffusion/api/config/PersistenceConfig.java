package com.dortaria.diffusion.api.config;

import net.jcip.annotations.Immutable;

/**
 * The configuration of topic persistence.
 */
@Immutable
public final class PersistenceConfig {

    private final boolean enabled;

    /**
     * @param enabled whether topics persist to file
     */
    public PersistenceConfig(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return whether topics persist to file */
    public boolean isEnabled() {
        return enabled;
    }
}
