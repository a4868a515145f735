package com.dortaria.diffusion.comms.connector;

/**
 * The readiness conditions.
 */
public final class ReadinessConditionsImpl {
}
