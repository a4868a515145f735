package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of the server's time-outs.
 */
public final class TimeoutsConfigImpl {
}
