package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The persistence file, {@code topics.persistence} in the data directory. When it is made it
 * reads the records the file holds (a record cut short ends them), compacts them to the latest
 * record of each path still present and writes those to a new file moved into place; the records
 * appended after are written through at once. The file is closed when the server is disposed.
 */
@ThreadSafe
public final class PersistenceFileStoreImpl implements Disposable {

    private static final PersistenceRecordSerialiser SERIALISER = new PersistenceRecordSerialiser();

    private final List<PersistenceRecord> recovered;

    @GuardedBy("this")
    private FileRecordWriter writer;

    /**
     * @param directories gives the data directory
     * @param files makes the file's writer
     * @param compacters make the compacter of the records read
     */
    public PersistenceFileStoreImpl(
        Directories directories, FileRecordFactories files, PersistenceCompacterFactory compacters) {
        final Path file = directories.getDataDirectory().resolve("topics.persistence");
        final Path temporary = file.resolveSibling("topics.persistence.tmp");
        final List<PersistenceRecord> records = new ArrayList<>();
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
                    for (in.mark(1); in.read() >= 0; in.mark(1)) {
                        in.reset();
                        records.add(SERIALISER.read(in));
                    }
                }
                catch (EOFException e) {
                    // the last record was cut short
                }
            }
            final PersistenceCompacter compacter = compacters.newCompacter();
            compacter.load(records.iterator());
            recovered = compacter.compactedRecords();
            Files.deleteIfExists(temporary);
            writer = files.createFileWriterFactory().createFileWriter(temporary);
            for (PersistenceRecord record : recovered) {
                writer.write(record);
            }
            writer.flush();
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to recover " + file, e);
        }
        catch (PersistenceException e) {
            throw new IllegalStateException("Failed to compact " + file, e);
        }
    }

    /** @return the records the file held when the server started, the latest of each path present */
    public List<PersistenceRecord> getRecoveredRecords() {
        return recovered;
    }

    /** Writes a record to the file, unless it is closed. */
    public synchronized void append(PersistenceRecord record) {
        if (writer != null) {
            try {
                writer.write(record);
                writer.flush();
            }
            catch (IOException e) {
                throw new UncheckedIOException("Failed to write " + record, e);
            }
        }
    }

    @Override
    public synchronized void dispose() {
        try {
            writer.close();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        finally {
            writer = null;
        }
    }
}
