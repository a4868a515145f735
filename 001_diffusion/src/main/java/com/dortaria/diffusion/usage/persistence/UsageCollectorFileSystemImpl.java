/*
 * Records snapshots that the collector receives from providers in its usage files, turning each
 * into a JSON line with the common object-to-JSON mapper and writing it through the inherited
 * writeToFile.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Writes a usage collector's own and collected snapshots to usage files.
 */
@ThreadSafe
public final class UsageCollectorFileSystemImpl extends AbstractUsageFileSystem implements UsageCollectorFileSystem {

    /**
     * @param directories gives the usage directory
     */
    public UsageCollectorFileSystemImpl(Directories directories) {
        super(directories, UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper());
    }

    /**
     * Takes the usage files directly rather than building them from the directories, so code in
     * this package can supply its own UsageFiles.
     */
    UsageCollectorFileSystemImpl(UsageFiles usageFiles) {
        super(usageFiles, UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper());
    }

    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot snapshot) {
        // The wrapper is unwrapped so that the line holds the provider's snapshot itself.
        return writeToFile(new UsageSnapshotUsageRecord(snapshot.getCollectedUsageSnapshot()));
    }
}
