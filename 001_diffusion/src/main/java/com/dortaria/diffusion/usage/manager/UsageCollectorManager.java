package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.CompletableFuture;

/**
 * Manages the collection of usage; {@link UsageManagerStarter} starts and stops it.
 */
public interface UsageCollectorManager extends Startable {

    /**
     * @param snapshot a snapshot that a provider sent
     * @return completes when the snapshot has been stored, or fails
     */
    CompletableFuture<Void> collect(CollectedUsageSnapshot snapshot);
}
