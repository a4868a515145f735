package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The usage provider link provider adapter.
 */
public final class UsageProviderLinkProviderAdapter extends ProviderAdapter {

    /** @param config the provider configuration */
    public UsageProviderLinkProviderAdapter(UsageProviderConfig config) {
    }

    /** @return the link */
    public UsageProviderLink provide() {
        return new UsageProviderLink();
    }
}
