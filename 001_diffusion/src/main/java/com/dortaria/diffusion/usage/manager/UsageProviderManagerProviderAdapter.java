package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The usage provider manager provider adapter.
 */
public final class UsageProviderManagerProviderAdapter extends ProviderAdapter {

    /** @param config the provider configuration */
    public UsageProviderManagerProviderAdapter(UsageProviderConfig config) {
    }

    /** @return the manager */
    public UsageProviderManager provide() {
        return new UsageProviderManager() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }
        };
    }
}
