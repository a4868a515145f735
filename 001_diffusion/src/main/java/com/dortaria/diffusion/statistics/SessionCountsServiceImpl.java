package com.dortaria.diffusion.statistics;

/**
 * The session counts service.
 */
public final class SessionCountsServiceImpl {
}
