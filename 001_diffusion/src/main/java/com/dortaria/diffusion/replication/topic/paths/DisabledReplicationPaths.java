package com.dortaria.diffusion.replication.topic.paths;

/**
 * The disabled replication paths.
 */
public final class DisabledReplicationPaths {
}
