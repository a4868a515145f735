package com.dortaria.diffusion.time;

/**
 * Measures the time since the server was configured.
 *
 * @deprecated components measure time with a {@link Stopwatch} of their own
 */
@Deprecated
public final class ServerStopwatch extends Stopwatch {
}
