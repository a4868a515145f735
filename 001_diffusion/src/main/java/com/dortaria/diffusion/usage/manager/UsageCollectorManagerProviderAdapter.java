package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The usage collector manager provider adapter.
 */
public final class UsageCollectorManagerProviderAdapter extends ProviderAdapter {

    /** @param config the collector configuration */
    public UsageCollectorManagerProviderAdapter(UsageCollectorConfig config) {
    }

    /** @return the manager */
    public UsageCollectorManager provide() {
        return new NullUsageCollectorManagerImpl();
    }
}
