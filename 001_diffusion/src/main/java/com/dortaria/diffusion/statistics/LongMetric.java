package com.dortaria.diffusion.statistics;

/**
 * A metric whose value is a long.
 */
@FunctionalInterface
public interface LongMetric {

    /** @return the current value */
    long longValue();
}
