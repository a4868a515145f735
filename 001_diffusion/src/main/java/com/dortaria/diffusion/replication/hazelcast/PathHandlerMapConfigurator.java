/*
 * Configures the Hazelcast map "df.hz.path_scope_handlers", whose values wrap a hierarchy index
 * from paths to sets of handler ids. The configuration callback turns off batching of map
 * invalidation messages for the whole node and registers a split-brain merge policy. It also adds
 * an object-format near cache that is invalidated on change, unless the near-cache system property
 * is true. On a merge, the policy builds a new index. It starts from the existing side's paths and
 * then adds each merging path, taking the union of the handler sets where both sides have the same
 * path.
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
import com.hazelcast.spi.properties.ClusterProperty;
import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Configures the {@link com.hazelcast.map.IMap} used to propagate path scope
 * handler information. In this map, the value is a hierarchy map
 * (path -> set of handlers).
 */
@Immutable
public final class PathHandlerMapConfigurator implements HazelcastConfigurator {
    /**
     * One builder serves every merge, and each index it builds is used only inside a single merge
     * call. The built indexes are therefore created without thread safety.
     */
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
            new HierarchyIndexBuilder<Set<String>>().withThreadSafety(false);
    /**
     * Fixed when the class initialises; the same property name is read by the global handler map
     * configurator.
     */
    private static final boolean DISABLE_NEAR_CACHING = ConfigurationUtils.getBooleanSystemProperty("diffusion.clustering.disable_near_cache");

    @Override
    public void configureNode(Config config) {
        configureMap(config, "df.hz.path_scope_handlers", mapConfig -> {
            // This property is set on the node Config, so it affects map invalidation for every
            // map on the node, not only this one. It is applied only when configureMap runs the
            // callback.
            config.setProperty(ClusterProperty.MAP_INVALIDATION_MESSAGE_BATCH_ENABLED.getName(), "false");

            final MergePolicyConfig mpc = new MergePolicyConfig().setPolicy(PathHandlerMapMergePolicy.class.getName());
            mapConfig.setMergePolicyConfig(mpc);

            if (!DISABLE_NEAR_CACHING) {
                final NearCacheConfig ncc = new NearCacheConfig()
                        .setInMemoryFormat(InMemoryFormat.OBJECT)
                        .setInvalidateOnChange(true);
                mapConfig.setNearCacheConfig(ncc);
                mapConfig.setReadBackupData(true);
            }
        });
    }

    /**
     * Merges hierarchy indexes after a split brain, taking the union of the
     * handler sets at each path. The policy has no state, so serialization
     * writes and reads nothing.
     *
     * @see SplitBrainMergePolicy
     * @see MergingValue
     */
    static class PathHandlerMapMergePolicy implements SplitBrainMergePolicy<StringSetHierarchyIndexWrapper, MergingValue<StringSetHierarchyIndexWrapper>, StringSetHierarchyIndexWrapper> {
        @Override
        public StringSetHierarchyIndexWrapper merge(MergingValue<StringSetHierarchyIndexWrapper> mergingValue, MergingValue<StringSetHierarchyIndexWrapper> existingValue) {
            if (existingValue == null) {
                // With no entry on the surviving side, the incoming wrapper is returned unchanged.
                return mergingValue.getValue();
            }

            final StringSetHierarchyIndexWrapper mv = mergingValue.getValue();
            final StringSetHierarchyIndexWrapper ev = existingValue.getValue();

            // The result goes into a new index, so neither input index is changed.
            final HierarchyIndex<Set<String>> update = HIERARCHY_INDEX_BUILDER.build();

            // existing is left.
            if (ev != null) {
                // Copies every path from the existing side into the empty index. The existing
                // handler set objects are placed in it as they are.
                ev.getHierarchyIndex().forEach(update::putIfAbsent);
            }

            // add the merging handlers to any existing ones at the same path
            if (mv != null) {
                mv.getHierarchyIndex().forEach((key, value) -> {
                    // Example: existing x/y to {h1} and merging x/y to {h2} plus x/z to {h3} give
                    // x/y to {h1, h2} and x/z to {h3}. A path present only in the merging side
                    // keeps the merging set object itself.
                    update.compute(key, oldVal -> {
                        if (oldVal == null) {
                            return value;
                        }

                        // A new set is built so that the existing side's set, already placed in
                        // the index, is not modified.
                        final Set<String> ret = new HashSet<>();
                        ret.addAll(oldVal);
                        ret.addAll(value);

                        return ret;
                    });
                });
            }

            return new StringSetHierarchyIndexWrapper(update);
        }

        @Override
        public void writeData(ObjectDataOutput out) {

        }

        @Override
        public void readData(ObjectDataInput in) {

        }
    }
}
