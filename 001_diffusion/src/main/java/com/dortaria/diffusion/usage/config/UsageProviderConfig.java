package com.dortaria.diffusion.usage.config;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The usage provider config, from the licence's {@code usage.*} settings: the collector's {@code collector.host}
 * (127.0.0.1) and {@code collector.port}, the {@code principal} and {@code password} to connect with, the
 * milliseconds between snapshots, {@code period} (an hour), and before a failed send is tried again, {@code retry}
 * (a minute).
 */
@Immutable
public final class UsageProviderConfig {
    private final String theHost;
    private final int thePort;
    private final UsageCollectorConfig theCredentials;
    private final long thePeriod;
    private final long theRetry;

    /** @param configuration the licence's usage settings */
    public UsageProviderConfig(Map<String, String> configuration) {
        theHost = configuration.getOrDefault("collector.host", "127.0.0.1");
        thePort = Integer.parseInt(configuration.getOrDefault("collector.port", "0"));
        theCredentials = new UsageCollectorConfig(configuration);
        thePeriod = Long.parseLong(configuration.getOrDefault("period", "3600000"));
        theRetry = Long.parseLong(configuration.getOrDefault("retry", "60000"));
    }

    /** @return the collector's host */
    public String getHost() {
        return theHost;
    }

    /** @return the collector's port */
    public int getPort() {
        return thePort;
    }

    /** @return the principal and password the provider connects with */
    public UsageCollectorConfig getCredentials() {
        return theCredentials;
    }

    /** @return the milliseconds between snapshots */
    public long getPeriod() {
        return thePeriod;
    }

    /** @return the milliseconds after which a failed send is tried again */
    public long getRetry() {
        return theRetry;
    }
}
