package com.dortaria.diffusion.time;

import net.jcip.annotations.Immutable;

/**
 * Measures the time since it was made.
 */
@Immutable
public class Stopwatch {

    private final long startMillis = System.currentTimeMillis();
    private final long startNanos = System.nanoTime();

    /** @return the milliseconds since the stopwatch was made */
    public long elapsed() {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    /** @return when the stopwatch was made, in milliseconds since the epoch */
    public long startTimeMillis() {
        return startMillis;
    }
}
