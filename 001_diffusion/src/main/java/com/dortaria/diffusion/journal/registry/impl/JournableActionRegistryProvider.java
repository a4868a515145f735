package com.dortaria.diffusion.journal.registry.impl;

import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * Provides the registry of the actions that can be journaled.
 */
public final class JournableActionRegistryProvider extends ProviderAdapter {

    /** @return the registry */
    public JournableActionRegistry provide() {
        return new JournableActionRegistry();
    }
}
