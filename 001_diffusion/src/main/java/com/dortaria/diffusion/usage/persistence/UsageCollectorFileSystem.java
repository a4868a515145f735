package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * A {@link UsageFileSystem} of a usage collector, which also takes the snapshots it collects.
 */
public interface UsageCollectorFileSystem extends UsageFileSystem {

    /**
     * @param snapshot a collected snapshot to write
     * @return completes when the snapshot has been written, or fails
     */
    CompletableFuture<Void> write(CollectedUsageSnapshot snapshot);
}
