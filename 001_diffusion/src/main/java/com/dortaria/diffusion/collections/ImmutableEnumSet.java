package com.dortaria.diffusion.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An unmodifiable set of enum constants.
 *
 * @param <E> the enum type
 */
@Immutable
public final class ImmutableEnumSet<E extends Enum<E>> extends AbstractSet<E> implements Serializable {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static final ImmutableEnumSet EMPTY = new ImmutableEnumSet(Collections.emptySet());

    private final Set<E> theElements;

    private ImmutableEnumSet(Set<E> elements) {
        theElements = elements;
    }

    /**
     * @param <E> the enum type
     * @param first a constant
     * @param rest further constants
     * @return a set of the constants
     */
    @SafeVarargs
    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E first, E... rest) {
        return new ImmutableEnumSet<>(EnumSet.of(first, rest));
    }

    /**
     * @param <E> the enum type
     * @return the empty set
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> ImmutableEnumSet<E> empty() {
        return EMPTY;
    }

    @Override
    public boolean contains(Object o) {
        return theElements.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableSet(theElements).iterator();
    }

    @Override
    public int size() {
        return theElements.size();
    }
}
