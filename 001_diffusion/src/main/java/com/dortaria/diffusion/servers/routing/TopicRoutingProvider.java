package com.dortaria.diffusion.servers.routing;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * The topic routing provider.
 */
public final class TopicRoutingProvider extends ProviderAdapter {

    /** The provider. */
    public static final TopicRoutingProvider INSTANCE = new TopicRoutingProvider();

    /** @return the topic routing */
    public TopicRouting provide() {
        return new TopicRouting();
    }
}
