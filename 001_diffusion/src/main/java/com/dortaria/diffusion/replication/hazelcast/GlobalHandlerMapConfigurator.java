/*
 * Configures the Hazelcast map "df.hz.global_scope_handlers" on each node, where each value is a
 * set of handler id strings. Every node gets a split-brain merge policy that keeps the union of
 * both sides' sets. Unless the near-cache system property is true, the map also gets an
 * object-format near cache that is invalidated on change, and reads may be served from backup
 * replicas.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.MergePolicyConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.merge.SplitBrainMergePolicy;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Configures the {@link com.hazelcast.map.IMap} used to propagate global scope
 * handler information. In this map, the value is a set of handler
 * identifiers.
 */
@Immutable
public final class GlobalHandlerMapConfigurator implements HazelcastConfigurator {
    /**
     * Read once when the class initialises, so changing the system property later has no effect on
     * this configurator.
     */
    private static final boolean DISABLE_NEAR_CACHING = ConfigurationUtils.getBooleanSystemProperty("diffusion.clustering.disable_near_cache");

    @Override
    public void configureNode(Config config) {
        // The policy is named by class rather than passed as an instance, so it cannot carry
        // configuration; the nested class has no fields.
        final MergePolicyConfig mpc = new MergePolicyConfig().setPolicy(GlobalHandlerMapMergePolicy.class.getName());

        configureMap(config, "df.hz.global_scope_handlers", mapConfig -> {
            mapConfig.setMergePolicyConfig(mpc);
            if (!DISABLE_NEAR_CACHING) {
                // Invalidate-on-change makes each member drop its locally cached set when the
                // entry is updated elsewhere, so stale handler sets are not kept.
                final NearCacheConfig ncc = new NearCacheConfig()
                        .setInMemoryFormat(InMemoryFormat.OBJECT)
                        .setInvalidateOnChange(true);
                mapConfig.setNearCacheConfig(ncc);
                mapConfig.setReadBackupData(true);
            }
        });
    }

    /**
     * Merges handler sets after a split brain by taking their union. The
     * policy has no state, so serialization writes and reads nothing.
     *
     * @see SplitBrainMergePolicy
     * @see MergingValue
     */
    static class GlobalHandlerMapMergePolicy implements SplitBrainMergePolicy<Set<String>, MergingValue<Set<String>>, Set<String>> {
        @Override
        public Set<String> merge(MergingValue<Set<String>> mergingValue, MergingValue<Set<String>> existingValue) {
            // With no entry on the surviving side, the incoming set is kept as it is.
            if (existingValue == null) {
                return mergingValue.getValue();
            }

            Set<String> existingSet = existingValue.getValue();
            Set<String> mergingSet = mergingValue.getValue();
            // Sized to the sum of both sizes, the largest the union can be. Example: existing {a,
            // b} and merging {b, c} gives {a, b, c}.
            Set<String> ret = new HashSet<>(existingSet.size() + mergingSet.size());

            // Both sets are copied into a fresh set, so neither input set is changed.
            ret.addAll(existingSet);
            ret.addAll(mergingSet);
            return ret;
        }

        @Override
        public void writeData(ObjectDataOutput out) {

        }

        @Override
        public void readData(ObjectDataInput in) {

        }
    }
}
