/*
 * Builds the usage provider manager for the container. It joins the provider configuration given
 * at construction with the link, thread pools and server components that provide receives. The
 * snapshot supplier reads the server name, the current time and the live session and topic counts
 * each time it is called, so every send, retries included, reports current figures. Sends run on
 * the shared background pool.
 */
package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.provider.UsageProviderLink;
import com.dortaria.diffusion.usage.snapshot.ServerUsageSnapshot;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The usage provider manager provider adapter.
 */
public final class UsageProviderManagerProviderAdapter extends ProviderAdapter {
    private final UsageProviderConfig theConfig;

    /** @param config the provider configuration */
    public UsageProviderManagerProviderAdapter(UsageProviderConfig config) {
        theConfig = config;
    }

    /** @return the manager, sending the server's name and its numbers of sessions and topics */
    public UsageProviderManager provide(UsageProviderLink link, CommonThreadPools pools, ServerConfigImpl server,
        ClientManagerImpl clients, ServerTopicCount topics) {
        return new UsageProviderManagerImpl(theConfig, link, () -> new ServerUsageSnapshot(server.getServerName(),
            System.currentTimeMillis(), clients.getClientCount(), topics.getTopicCount()),
            pools.getBackgroundThreadPool());
    }
}
