/*
 * Handles a failed partition-log compaction by logging the caller's message and dumping the
 * partition's records to a file. It then starts a separate thread that shuts the server down. The
 * dump is written first and synchronously, so the records are on disk, or the write failure is
 * logged, before shutdown begins.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.file.FileRecordFactories;
import com.dortaria.diffusion.persistence.file.FileRecordWriter;
import com.dortaria.diffusion.persistence.file.FileRecordWriterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * {@link CompactionFailureHandler} implementation
 * <p>
 * Log a message then write records to file and shutdown server.
 * <p>
 * The caller should provide a logged translation containing additional detail
 * about failure.
 */
public final class CompactionFailureHandlerImpl implements CompactionFailureHandler {
    private static final I18nLogger LOG = I18nLogger.getLogger(CompactionFailureHandlerImpl.class);

    private final Shutdown shutdown;

    private final FileRecordWriterFactory writerFactory;

    /**
     * Directory that receives dump files; the public constructor resolves the default log
     * directory against the installation home, so a relative setting lands under home.
     */
    private final Path dumpDirectory;

    /**
     * Constructor.
     *
     * @param shutdown {@link Shutdown}
     * @param bootstrap {@link BootstrapConfig}
     * @param serverConfig {@link ServerConfig}
     * @param fileFactories {@link FileRecordFactories}
     */
    public CompactionFailureHandlerImpl(
        Shutdown shutdown,
        BootstrapConfig bootstrap,
        ServerConfig serverConfig,
        FileRecordFactories fileFactories) {

        this(shutdown,
             bootstrap.getDiffusionHome().resolve(serverConfig.getDefaultLogDirectory()),
             fileFactories.createFileWriterFactory());
    }

    CompactionFailureHandlerImpl(Shutdown shutdown,
                        Path dumpDirectory,
                        FileRecordWriterFactory writerFactory) {

        this.shutdown = shutdown;
        this.writerFactory = writerFactory;
        this.dumpDirectory = dumpDirectory;
    }

    @Override
    public void handleFailure(
        int partitionId,
        List<PersistenceRecord> records,
        Exception e,
        I18nLogger.Translation message) {
        LOG.error(message, e);

        // The file name is "C_", then the partition id zero-padded to at least three digits, then
        // "_" and the current time in milliseconds; partition 7 at 12345 ms gives C_007_12345,
        // while partition 1234 keeps all four digits.
        var path = dumpDirectory.resolve("C_"
            + String.format("%03d", partitionId)
            + "_"
            + SystemTime.currentTimeMillis());

        try (FileRecordWriter fileWriter = writerFactory.createFileWriter(path)) {
            for (var record : records) {
                fileWriter.write(record);
            }
        }
        catch (IOException ex) {
            // A write failure is only logged; control falls through, so the server still shuts
            // down even when the records could not be saved.
            LOG.error("CLUSTERING_FAILED_TO_WRITE_PARTITION_LOG_TO_FILE", path, ex);
        }

        // The shutdown thread goes in the parent of the current thread's group and is started
        // without being joined, so handleFailure returns to its caller while shutdown proceeds.
        var parentThreadGroup = Thread.currentThread().getThreadGroup().getParent();
        var shutdownThread = new Thread(parentThreadGroup, "FailedToCompactLog") {
            @Override
            public void run() {
                CompactionFailureHandlerImpl.this.shutdown.shutdown(message.getText(), null);
            }
        };

        // Any exception thrown by the shutdown call reaches this logger instead of being lost with
        // the thread.
        shutdownThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        shutdownThread.start();
    }
}
