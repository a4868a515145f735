package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;

/**
 * The recovery logger of a server in a cluster that does not replicate topics: as standalone.
 */
public final class BasicRecoveryLogger extends FileRecoveryLogger {
}
