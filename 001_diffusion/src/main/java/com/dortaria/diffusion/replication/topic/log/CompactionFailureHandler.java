package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.List;

/**
 * Told when the records of a partition log cannot be compacted or loaded.
 */
public interface CompactionFailureHandler {

    /**
     * @param partitionId the partition of the log
     * @param records the records to keep
     * @param e what failed
     * @param message the message to log
     */
    void handleFailure(int partitionId, List<PersistenceRecord> records, Exception e, I18nLogger.Translation message);
}
