package com.dortaria.diffusion.statistics.prometheus;

/**
 * The server metric exports.
 */
public final class ServerMetricExports {

    /** Listens to the metric registry. */
    public static final class RegistryListener {
    }
}
