package com.dortaria.diffusion.statistics;

/**
 * Counts the log messages that are not message keys.
 */
public final class NonI18nLogMetricInterceptor {
}
