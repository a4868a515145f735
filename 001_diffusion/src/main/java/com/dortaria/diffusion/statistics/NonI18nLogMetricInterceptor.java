package com.dortaria.diffusion.statistics;

/**
 * The log metric interceptor of messages that are no message keys.
 */
public final class NonI18nLogMetricInterceptor {
}
