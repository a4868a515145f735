package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.persistence.file.FileLogger;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;

/**
 * The recovery logger of a server in a cluster that does not replicate topics: as standalone.
 */
public final class BasicRecoveryLogger extends FileRecoveryLogger {

    /** @param fileLogger logs the topics to the persistence file */
    public BasicRecoveryLogger(FileLogger fileLogger) {
        super(fileLogger);
    }
}
