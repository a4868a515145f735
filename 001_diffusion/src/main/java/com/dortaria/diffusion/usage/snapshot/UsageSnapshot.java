package com.dortaria.diffusion.usage.snapshot;

/**
 * A snapshot of usage information, written as JSON by its public properties.
 */
public interface UsageSnapshot {
}
