package com.dortaria.diffusion.topics.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Values keyed by topic path, found by path, by the ancestors of a path, or by the descendants of
 * a path. A path's ancestors are the paths made of its leading parts, and the empty path.
 *
 * @param <V> the value type
 */
@ThreadSafe
public final class HierarchyIndex<V> {

    private final Map<String, V> values = new ConcurrentHashMap<>();

    HierarchyIndex() {
    }

    /** @return the value at the path, or null */
    public V find(String path) {
        return values.get(path);
    }

    /** Replaces the value at the path with the function's result; null removes it. */
    public void compute(String path, Function<V, V> function) {
        values.compute(path, (k, v) -> function.apply(v));
    }

    /**
     * Folds the values at the path and its ancestors, deepest first.
     *
     * @return the result
     */
    public <R> R reverseReduce(String path, R identity, Reducer<R, V> reducer) {
        R result = identity;
        for (String key : selfAndAncestors(path)) {
            final V value = values.get(key);
            if (value != null) {
                result = reducer.apply(result, key, value);
            }
        }
        return result;
    }

    /** @return the values at the path and its ancestors, deepest first */
    public Stream<V> reverseValues(String path) {
        return selfAndAncestors(path).stream().map(values::get).filter(v -> v != null);
    }

    /** @return the values at the path and below it; the empty path gives all */
    public Stream<V> descendants(String path) {
        return values.entrySet().stream()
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
