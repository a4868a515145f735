package com.dortaria.diffusion.threads;

/**
 * The background thread pool.
 */
public final class BackgroundThreadPoolImpl {
}
