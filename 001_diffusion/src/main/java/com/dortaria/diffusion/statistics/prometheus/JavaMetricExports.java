package com.dortaria.diffusion.statistics.prometheus;

/**
 * The Java metric exports.
 */
public final class JavaMetricExports {
}
