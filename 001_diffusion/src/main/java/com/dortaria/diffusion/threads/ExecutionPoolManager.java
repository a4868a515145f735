package com.dortaria.diffusion.threads;

/**
 * The execution pool manager.
 */
public final class ExecutionPoolManager {
}
