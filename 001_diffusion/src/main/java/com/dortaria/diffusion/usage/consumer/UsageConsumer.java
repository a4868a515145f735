package com.dortaria.diffusion.usage.consumer;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for the consumers of usage snapshots.
 */
public interface UsageConsumer {
    /**
     * Property keys for the consumers of usage snapshots, one for the provider side and one for
     * the collector side.
     */
    String USAGE_PROVIDER_CONSUMER_PROPERTY = "diffusion.usage.provider.consumer";
    String USAGE_COLLECTOR_CONSUMER_PROPERTY = "diffusion.usage.collector.consumer";

    /**
     * Pass a snapshot of usage information for processing.
     *
     * @param json usage information serialised to JSON format
     * @return a completable future representing the result of processing the
     * snapshot
     */
    CompletableFuture<Void> snapshot(
            String json);
}
