package com.dortaria.diffusion.usage.snapshot;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The usage of a provider server when it was taken, as the provider sends it to its collector.
 *
 * @param serverName the provider's server name
 * @param timestamp when it was taken, in milliseconds since the epoch
 * @param sessions the sessions the server held
 * @param topics the topics the server held
 */
@Immutable
public record ServerUsageSnapshot(String serverName, long timestamp, int sessions, int topics)
    implements UsageSnapshot, Serializable {
}
