package com.dortaria.diffusion.topics.collections;

/**
 * Builds a {@link HierarchyIndex}.
 *
 * @param <V> the value type
 */
public final class HierarchyIndexBuilder<V> {

    /**
     * The index finds ancestors by path, so links to parents change nothing.
     *
     * @return this builder
     */
    public HierarchyIndexBuilder<V> withParentLinks(boolean parentLinks) {
        return this;
    }

    /** @return a new empty index */
    public HierarchyIndex<V> build() {
        return new HierarchyIndex<>();
    }
}
