package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.UUID;

/**
 * Provides the container's {@link HazelcastInstance}: a member with a random "diffusion.id"
 * attribute, configured by every {@link HazelcastConfigurator} of the container. Disposing of
 * the container shuts the member down.
 */
public final class HazelcastInstanceProvider extends ProviderAdapter {

    /**
     * @param configurators the configurators of the member
     * @return a new member
     */
    public HazelcastInstance provide(HazelcastConfigurator[] configurators) {
        final Config config = new Config();
        config.getMemberAttributeConfig().setAttribute("diffusion.id", UUID.randomUUID().toString());
        for (HazelcastConfigurator configurator : configurators) {
            configurator.configureNode(config);
        }
        return Hazelcast.newHazelcastInstance(config);
    }

    @Override
    public boolean hasLifecycle(Class<?> type) {
        return true;
    }

    @Override
    public void dispose(Object instance) {
        ((HazelcastInstance) instance).shutdown();
    }
}
