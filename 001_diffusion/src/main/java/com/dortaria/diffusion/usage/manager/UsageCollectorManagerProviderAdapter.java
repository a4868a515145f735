package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystem;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The usage collector manager provider adapter.
 */
public final class UsageCollectorManagerProviderAdapter extends ProviderAdapter {

    /** @param config the collector configuration */
    public UsageCollectorManagerProviderAdapter(UsageCollectorConfig config) {
    }

    /**
     * @param fileSystem the usage file system, or the consumer, that collected snapshots go to
     * @return the manager
     */
    public UsageCollectorManager provide(UsageCollectorFileSystem fileSystem) {
        return new UsageCollectorManagerImpl(fileSystem);
    }
}
