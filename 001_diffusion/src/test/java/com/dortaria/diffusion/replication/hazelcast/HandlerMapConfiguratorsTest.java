/*
 * Checks the merge policies that combine the two handler maps when cluster members' copies are
 * reconciled, and the member settings the path map's configurator applies. The global policy
 * merges flat sets of handler names. The path policy merges hierarchy indexes path by path. Each
 * policy is called directly on wrapped values, so no cluster is started. The last test applies the
 * configurator to a bare Hazelcast `Config` and reads back what it set.
 */
package com.dortaria.diffusion.replication.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.replication.hazelcast.GlobalHandlerMapConfigurator.GlobalHandlerMapMergePolicy;
import com.dortaria.diffusion.replication.hazelcast.PathHandlerMapConfigurator.PathHandlerMapMergePolicy;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;
import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.spi.merge.MergingValue;
import com.hazelcast.spi.properties.ClusterProperty;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class HandlerMapConfiguratorsTest {

    /**
     * Wraps a plain value as a Hazelcast `MergingValue` so a policy's `merge` can be called in a
     * unit test. Both accessors return the same object, so the result does not depend on which one
     * a policy reads.
     */
    private static <V> MergingValue<V> value(V v) {
        return new MergingValue<>() {
            @Override
            public V getValue() {
                return v;
            }

            @Override
            public Object getRawValue() {
                return v;
            }
        };
    }

    /**
     * Each map entry is added with `putIfAbsent`. The keys of a `Map.of` are distinct, so no entry
     * is dropped. The index is then wrapped in the type the path map stores.
     */
    private static StringSetHierarchyIndexWrapper index(Map<String, Set<String>> entries) {
        final HierarchyIndex<Set<String>> index = new HierarchyIndexBuilder<Set<String>>().build();
        entries.forEach(index::putIfAbsent);
        return new StringSetHierarchyIndexWrapper(index);
    }

    @Test
    void globalPolicyTakesTheUnionOfTheHandlerSets() {
        final GlobalHandlerMapMergePolicy policy = new GlobalHandlerMapMergePolicy();
        // Union by example: {a, b} merged with {b, c} gives {a, b, c}, and the shared "b" appears
        // once.
        assertEquals(Set.of("a", "b", "c"), policy.merge(value(Set.of("a", "b")), value(Set.of("b", "c"))));
        final Set<String> merging = Set.of("a");
        // When the existing side is null, `assertSame` requires the merging set itself to come
        // back, not an equal copy.
        assertSame(merging, policy.merge(value(merging), null));
    }

    @Test
    void pathPolicyTakesTheUnionAtEachPath() {
        // "a/b" is on both sides, so its handlers become {h1, h2}. "a/c" is only on the first side
        // and "x" only on the second, and both are kept unchanged.
        final StringSetHierarchyIndexWrapper merged = new PathHandlerMapMergePolicy().merge(
            value(index(Map.of("a/b", Set.of("h2"), "a/c", Set.of("h3")))),
            value(index(Map.of("a/b", Set.of("h1"), "x", Set.of("h4")))));
        // Copies the merged index into a plain map so the whole result can be compared with a
        // single `Map.equals`.
        final Map<String, Set<String>> result = new TreeMap<>();
        merged.getHierarchyIndex().forEach(result::put);
        assertEquals(Map.of("a/b", Set.of("h1", "h2"), "a/c", Set.of("h3"), "x", Set.of("h4")), result);
    }

    @Test
    void pathMapTurnsOffMapInvalidationBatchingAndHasANearCache() {
        final Config config = new Config();
        new PathHandlerMapConfigurator().configureNode(config);
        // Cluster properties are stored as strings, so the expected value is "false" and not a
        // boolean.
        assertEquals("false", config.getProperty(ClusterProperty.MAP_INVALIDATION_MESSAGE_BATCH_ENABLED.getName()));
        final MapConfig map = config.getMapConfig("df.hz.path_scope_handlers");
        // `getMapConfig` would also return a default config for an unknown name. Checking the
        // merge policy is what shows that the configurator registered this map.
        assertEquals(PathHandlerMapMergePolicy.class.getName(), map.getMergePolicyConfig().getPolicy());
        assertTrue(map.getNearCacheConfig().isInvalidateOnChange());
        assertTrue(map.isReadBackupData());
    }
}
