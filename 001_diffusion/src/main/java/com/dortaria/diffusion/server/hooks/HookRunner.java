package com.dortaria.diffusion.server.hooks;

/**
 * The hook runner.
 */
public final class HookRunner {
}
