package com.dortaria.diffusion.command.serialisers;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * Provides the serialisers of all command types.
 */
public final class AllSerialisersProvider extends ProviderAdapter {

    /** @return the serialisers */
    public AllSerialisers provide() {
        return new AllSerialisers();
    }
}
