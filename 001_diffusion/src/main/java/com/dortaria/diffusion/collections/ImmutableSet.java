package com.dortaria.diffusion.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Factories of unmodifiable sets.
 */
public final class ImmutableSet {

    private ImmutableSet() {
    }

    /**
     * @param <E> the element type
     * @return the empty set
     */
    public static <E> Set<E> empty() {
        return Collections.emptySet();
    }

    /**
     * @param <E> the element type
     * @param elements the elements, copied in their order
     * @return an unmodifiable set of the elements
     */
    public static <E> Set<E> from(Collection<? extends E> elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(elements));
    }
}
