package com.dortaria.diffusion.statistics;

/**
 * The statistics service.
 */
public final class StatisticsServiceImpl {
}
