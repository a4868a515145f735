package com.dortaria.diffusion.topics.collections;

import java.io.Serializable;
import java.util.NavigableMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

/**
 * Values indexed by topic path. Built by {@link HierarchyIndexBuilder}.
 *
 * @param <V> the value type
 */
public final class HierarchyIndex<V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NavigableMap<String, V> theValues;

    HierarchyIndex(NavigableMap<String, V> values) {
        theValues = values;
    }

    /**
     * @param action called with each path and its value, in path order
     */
    public void forEach(BiConsumer<String, ? super V> action) {
        theValues.forEach(action);
    }

    /**
     * @return the value the path had, or null if it had none and now has the value
     */
    public V putIfAbsent(String path, V value) {
        return theValues.putIfAbsent(path, value);
    }

    /**
     * @param path the path
     * @param function given the path's value (or null), gives its new value (null to remove it)
     * @return the new value
     */
    public V compute(String path, UnaryOperator<V> function) {
        return theValues.compute(path, (p, v) -> function.apply(v));
    }
}
