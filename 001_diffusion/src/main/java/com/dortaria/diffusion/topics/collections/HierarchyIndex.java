package com.dortaria.diffusion.topics.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Values keyed by topic path, found by path, by the ancestors of a path, or by the descendants of
 * a path. A path's ancestors are the paths made of its leading parts, and the empty path. Built by
 * {@link HierarchyIndexBuilder}.
 *
 * @param <V> the value type
 */
public final class HierarchyIndex<V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NavigableMap<String, V> theValues;

    HierarchyIndex(NavigableMap<String, V> values) {
        theValues = values;
    }

    /** @return the value at the path, or null */
    public V find(String path) {
        return theValues.get(path);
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

    /**
     * Folds the values at the path and its ancestors, deepest first.
     *
     * @return the result
     */
    public <R> R reverseReduce(String path, R identity, Reducer<R, V> reducer) {
        R result = identity;
        for (String key : selfAndAncestors(path)) {
            final V value = theValues.get(key);
            if (value != null) {
                result = reducer.apply(result, key, value);
            }
        }
        return result;
    }

    /** @return the values at the path and its ancestors, deepest first */
    public Stream<V> reverseValues(String path) {
        return selfAndAncestors(path).stream().map(theValues::get).filter(v -> v != null);
    }

    /** @return the values at the path and below it; the empty path gives all */
    public Stream<V> descendants(String path) {
        return theValues.entrySet().stream()
            .filter(e -> path.isEmpty() || e.getKey().equals(path) || e.getKey().startsWith(path + "/"))
            .map(Map.Entry::getValue);
    }

    private static List<String> selfAndAncestors(String path) {
        final List<String> result = new ArrayList<>();
        for (int i = path.length(); i > 0; i = path.lastIndexOf('/', i - 1)) {
            result.add(path.substring(0, i));
        }
        result.add("");
        return result;
    }

    /**
     * Folds one value into the result.
     *
     * @param <R> the result type
     * @param <V> the value type
     */
    @FunctionalInterface
    public interface Reducer<R, V> {
        /** @return the result with the value at the key folded in */
        R apply(R result, String key, V value);
    }
}
