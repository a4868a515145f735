package com.dortaria.diffusion.fanout;

/**
 * The fan out manager.
 */
public final class FanOutManagerImpl {
}
