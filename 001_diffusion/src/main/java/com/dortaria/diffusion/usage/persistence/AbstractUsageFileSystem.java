package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.usage.json.ObjectToJsonStringMapper;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract implementation of {@link UsageFileSystem}.
 */
@ThreadSafe
abstract class AbstractUsageFileSystem implements UsageFileSystem {

    private static final Logger LOG = I18nLogger.getLogger(AbstractUsageFileSystem.class);

    private final UsageFiles theUsageFiles;

    /**
     * File names are the creation time to the second, then "_", the instance identifier and
     * ".ndjson", for example "<timestamp>_<id>.ndjson".
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
    private final ObjectToJsonStringMapper theObjectToStringMapper;

    /** The instance identifier. */
    @GuardedBy("this")
    private String theInstanceIdentifier;
    /** The instance start time. */
    @GuardedBy("this")
    private long theInstanceStartTime;

    @GuardedBy("this")
    private UsageFileWriter theActiveFileWriter;

    /**
     * Makes start and stop act once per transition. Records written while this is false are
     * dropped.
     */
    @GuardedBy("this")
    private final AtomicBoolean thisIsRunning = new AtomicBoolean(false);
    /**
     * Counts the files created by this instance. It is incremented before each header is written,
     * so the first file is numbered 1, and stop and start never reset it.
     */
    @GuardedBy("this")
    private final AtomicInteger theFileNumber = new AtomicInteger(0);

    /**
     * Constructor for subclasses.
     *
     * @param directories the directories in which usage files are kept
     * @param objectToStringMapper the object-to-JSON String mapper to use
     */
    protected AbstractUsageFileSystem(Directories directories, ObjectToJsonStringMapper objectToStringMapper) {
        this(new UsageFilesImpl(directories), objectToStringMapper);
    }

    /**
     * Constructor for subclasses.
     *
     * @param usageFiles the usage files to use
     * @param objectToStringMapper the object-to-JSON String mapper to use
     */
    protected AbstractUsageFileSystem(
        UsageFiles usageFiles,
        ObjectToJsonStringMapper objectToStringMapper) {

        theUsageFiles = usageFiles;
        theObjectToStringMapper = objectToStringMapper;
    }

    @Override
    public final synchronized void setInstanceIdentifier(String instanceIdentifier) {
        theInstanceIdentifier = instanceIdentifier;
    }

    /**
     * This value is read each time a header is written, so set it before start for the first
     * file's header to carry it.
     */
    @Override
    public final void setInstanceStartTime(long instanceStartTime) {
        theInstanceStartTime = instanceStartTime;
    }

    @Override
    public final synchronized void start() {
        // Only the caller that flips the flag from false to true does the startup work. Repeated
        // calls to start do nothing. A write waits until the file is created.
        if (thisIsRunning.compareAndSet(false, true)) {
            synchronized (this) {
                // The identifier is part of both the file name and the header, so it must be set
                // before start.
                assert (theInstanceIdentifier != null);
                // Recovery runs before the new active file is created.
                theUsageFiles.recoverActiveDirectory();
                try {
                    createActiveFile();
                } catch (IOException ex) {
                    throw new FatalStartException("Unable to create usage file", ex);
                }
            }
        }
    }

    @Override
    public final CompletableFuture<Void> write(UsageSnapshot snapshot) {
        return writeToFile(new UsageSnapshotUsageRecord(snapshot));
    }

    /**
     * Only a running system closes its file. A second call to stop does nothing.
     */
    @Override
    public final void stop() {
        if (thisIsRunning.compareAndSet(true, false)) {
            synchronized (this) {
                try {
                    closeActiveFile();
                } catch (IOException ex) {
                    // A close failure is logged rather than thrown, so stop always returns
                    // normally.
                    LOG.error("USAGE_FILE_SYSTEM_CLOSE_FAILURE", ex);
                }
            }
        }
    }

    /**
     * Synchronisation makes writes, file switching, start and stop run one at a time.
     */
    @GuardedBy("caller")
    protected final synchronized CompletableFuture<Void> writeToFile(Object snapshot) {

        // Ignore record if we have already stopped
        if (thisIsRunning.get()) {
            try {
                // A switch that could not create its new file left none: it is created now.
                if (theActiveFileWriter == null) {
                    createActiveFile();
                }
                // Write record and switch file if it is time
                if (theActiveFileWriter.write(theObjectToStringMapper.apply(snapshot))) {
                    switchActiveFile();
                }
            } catch (IOException ex) {
                // Write failures are reported through the returned future, not thrown.
                return CompletableFutures.failedFuture(ex);
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    @GuardedBy("caller")
    private void createActiveFile() throws IOException {
        final String fileName = generateFileName();
        theActiveFileWriter = theUsageFiles.createActiveFileWriter(fileName);
        try {
            // The header carries format version 1, the file name, the instance identifier, the
            // start time and the file number. If it cannot be written, the file is deleted and the
            // error is rethrown.
            theActiveFileWriter.writeHeader(theObjectToStringMapper.apply(
                new UsageHeaderUsageRecord(
                    new UsageHeader(
                        1,
                        fileName,
                        theInstanceIdentifier,
                        theInstanceStartTime,
                        theFileNumber.incrementAndGet()
                    )
                )
            ));
        } catch (IOException ex) {
            // Delete file when we cannot write header.
            theActiveFileWriter.delete();
            theActiveFileWriter = null;
            throw ex;
        }
        LOG.info("USAGE_FILE_CREATED", fileName);
    }

    private String generateFileName() {
        return
            // Start with timestamp of current date/time
            LocalDateTime.now().format(FORMATTER)
            // Append the instance ID
            + "_"
            + theInstanceIdentifier
            // Append the extension
            + ".ndjson";
    }

    @GuardedBy("caller")
    private void switchActiveFile() throws IOException {
        closeActiveFile();
        createActiveFile();
    }

    @GuardedBy("caller")
    private void closeActiveFile() throws IOException {
        // A switch that could not create its new file left none to close.
        if (theActiveFileWriter == null) {
            return;
        }
        // A file with no records is deleted instead of archived, so no archive holds only a
        // header.
        final int count = theActiveFileWriter.getCount();
        if (count == 0) {
            // Delete when empty
            theActiveFileWriter.delete();
            theActiveFileWriter = null;
            return;
        }
        // The footer records the record count and checksum before the file is archived.
        theActiveFileWriter.close(theObjectToStringMapper.apply(
            new UsageFooterUsageRecord(
                new UsageFooter(count, theActiveFileWriter.getChecksum())
            )
        ));
        theUsageFiles.archiveActiveFile(theActiveFileWriter);
        LOG.info("USAGE_FILE_ARCHIVED", theActiveFileWriter);
        theActiveFileWriter = null;
    }

    /**
     * Get the name of the current active file.
     *
     * @return the name of the file
     */
    final synchronized String getCurrentActiveFileName() {
        // Only valid while a file is active. The writer is null before start and after stop.
        return theActiveFileWriter.getFileName();
    }

    final int getFileNumber() {
        return theFileNumber.get();
    }
}
