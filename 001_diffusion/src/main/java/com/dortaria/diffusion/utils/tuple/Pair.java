package com.dortaria.diffusion.utils.tuple;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Two values; equal to another pair with equal values.
 *
 * @param <A> the first value's type
 * @param <B> the second value's type
 */
@Immutable
public final class Pair<A, B> implements Serializable {

    private final A theFirst;
    private final B theSecond;

    private Pair(A first, B second) {
        theFirst = first;
        theSecond = second;
    }

    /**
     * @param <A> the first value's type
     * @param <B> the second value's type
     * @param first the first value
     * @param second the second value
     * @return the pair
     */
    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    /**
     * @return the first value
     */
    public A getFirst() {
        return theFirst;
    }

    /**
     * @return the second value
     */
    public B getSecond() {
        return theSecond;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Pair &&
            Objects.equals(theFirst, ((Pair<?, ?>) other).theFirst) &&
            Objects.equals(theSecond, ((Pair<?, ?>) other).theSecond);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFirst, theSecond);
    }

    @Override
    public String toString() {
        return "(" + theFirst + ", " + theSecond + ")";
    }
}
