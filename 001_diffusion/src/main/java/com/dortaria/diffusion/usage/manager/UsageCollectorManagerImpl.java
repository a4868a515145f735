package com.dortaria.diffusion.usage.manager;

import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystem;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Writes the snapshots it collects through the collector's usage file system, which it starts as a
 * new instance each time it starts.
 */
@ThreadSafe
final class UsageCollectorManagerImpl implements UsageCollectorManager {

    private final UsageCollectorFileSystem theFileSystem;

    /** @param fileSystem where collected snapshots go */
    UsageCollectorManagerImpl(UsageCollectorFileSystem fileSystem) {
        theFileSystem = fileSystem;
    }

    @Override
    public void start() {
        theFileSystem.setInstanceIdentifier(UUID.randomUUID().toString());
        theFileSystem.setInstanceStartTime(System.currentTimeMillis());
        theFileSystem.start();
    }

    @Override
    public void stop() {
        theFileSystem.stop();
    }

    @Override
    public CompletableFuture<Void> collect(CollectedUsageSnapshot snapshot) {
        return theFileSystem.write(snapshot);
    }
}
