package com.dortaria.diffusion.statistics;

/**
 * The metric registry listener service.
 */
public final class MetricRegistryListenerService {
}
