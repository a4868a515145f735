package com.dortaria.diffusion.topics.collections;

import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Builds {@link HierarchyIndex}es.
 *
 * @param <V> the value type
 */
public final class HierarchyIndexBuilder<V> {

    private boolean isThreadSafe = true;

    /**
     * @param threadSafe whether the indexes built are to be safe for concurrent use (the default)
     * @return this builder
     */
    public HierarchyIndexBuilder<V> withThreadSafety(boolean threadSafe) {
        isThreadSafe = threadSafe;
        return this;
    }

    /**
     * The index finds ancestors by path, so links to parents change nothing.
     *
     * @return this builder
     */
    public HierarchyIndexBuilder<V> withParentLinks(boolean parentLinks) {
        return this;
    }

    /** @return a new, empty index */
    public HierarchyIndex<V> build() {
        return new HierarchyIndex<>(isThreadSafe ? new ConcurrentSkipListMap<>() : new TreeMap<>());
    }
}
