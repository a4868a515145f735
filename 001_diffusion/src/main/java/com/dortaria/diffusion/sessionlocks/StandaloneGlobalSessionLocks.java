package com.dortaria.diffusion.sessionlocks;

/**
 * The standalone global session locks.
 */
public final class StandaloneGlobalSessionLocks {
}
