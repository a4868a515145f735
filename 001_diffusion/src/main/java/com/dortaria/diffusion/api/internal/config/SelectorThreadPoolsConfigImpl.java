package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the selector thread pools.
 */
public final class SelectorThreadPoolsConfigImpl {
}
