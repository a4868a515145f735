package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The usage provider link provider adapter.
 */
public final class UsageProviderLinkProviderAdapter extends ProviderAdapter {
    private final UsageProviderConfig theConfig;

    /** @param config the provider configuration */
    public UsageProviderLinkProviderAdapter(UsageProviderConfig config) {
        theConfig = config;
    }

    /** @return the link */
    public UsageProviderLink provide() {
        return new UsageProviderLink(theConfig);
    }
}
