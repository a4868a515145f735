package com.dortaria.diffusion.java7;

import java.util.function.Function;

/**
 * Common functions.
 */
public final class Functions {

    private Functions() {
    }

    /**
     * @param <T> the type
     * @return the function that returns its argument
     */
    public static <T> Function<T, T> identity() {
        return t -> t;
    }
}
