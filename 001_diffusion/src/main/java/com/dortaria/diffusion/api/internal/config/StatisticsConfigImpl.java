package com.dortaria.diffusion.api.internal.config;

/**
 * The configuration of statistics.
 */
public final class StatisticsConfigImpl {

    private final ClientStatisticsConfigImpl clientStatistics = new ClientStatisticsConfigImpl();

    /** @return the configuration of client statistics */
    public ClientStatisticsConfigImpl getClientStatistics() {
        return clientStatistics;
    }
}
