package com.dortaria.diffusion.api.config;

import net.jcip.annotations.Immutable;

/**
 * A kind of replication that is on or off.
 */
@Immutable
public class EnabledConfig {

    private final boolean enabled;

    /**
     * @param enabled whether it is on
     */
    public EnabledConfig(boolean enabled) {
        this.enabled = enabled;
    }

    /** @return whether it is on */
    public boolean isEnabled() {
        return enabled;
    }
}
