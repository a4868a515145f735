/*
 * Adapts the usage collector file system interface to a UsageConsumer: each snapshot written is
 * serialised to a JSON string with the shared object mapper and handed to the consumer, whose
 * future is returned as it is. The instance setters and lifecycle methods keep no state and do
 * nothing, so calls need no particular order.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageCollectorSnapshotConsumer implements UsageCollectorFileSystem {

    private static final Logger LOG = LoggerFactory.getLogger(UsageCollectorSnapshotConsumer.class);
    private final UsageConsumer theConsumer;

    public UsageCollectorSnapshotConsumer(UsageConsumer consumer) {
        theConsumer = consumer;
    }

    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot collectedUsageSnapshot) {
        // Only the inner object from getCollectedUsageSnapshot is serialised, not the wrapper that
        // holds it.
        return notify(collectedUsageSnapshot.getCollectedUsageSnapshot());
    }

    @Override
    public CompletableFuture<Void> write(UsageSnapshot snapshot) {
        return notify(snapshot);
    }

    private CompletableFuture<Void> notify(Object jsonObject) {
        // Anything thrown while mapping or inside the consumer's own call, errors included, is
        // caught and logged, then returned as a failed future, so callers learn of failures only
        // through the future.
        try {
            return theConsumer.snapshot(
                UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper().apply(
                    jsonObject));
        } catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Call to {} failed", theConsumer.getClass().getSimpleName(), ex);
            }
            return CompletableFutures.failedFuture(ex);
        }
    }

    /**
     * No identifier or start time is kept, so the consumer sees nothing but the snapshot JSON.
     */
    @Override
    public void setInstanceIdentifier(String instanceIdentifier) {

    }

    @Override
    public void setInstanceStartTime(long instanceStartTime) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
