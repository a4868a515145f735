/*
 * Makes writers that serialise each PersistenceRecord onto a newly created file through a buffer.
 * A record reaches the disk only when the writer is flushed or closed, which is why
 * PersistenceFileStoreImpl flushes after every append.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.jcip.annotations.Immutable;

/**
 * Record files hold the records one after another as {@link PersistenceRecordSerialiser} writes
 * them.
 */
@Immutable
public final class FileRecordFactoriesImpl implements FileRecordFactories {

    /**
     * One serialiser is shared by all writers; it holds no fields, so sharing it across files is
     * fine.
     */
    private static final PersistenceRecordSerialiser SERIALISER = new PersistenceRecordSerialiser();

    @Override
    public FileRecordWriterFactory createFileWriterFactory() {
        return path -> {
            // CREATE_NEW makes the factory throw if the file already exists, so a caller must
            // delete any leftover file first, as the temporary file is deleted before the rewrite.
            final OutputStream out = new BufferedOutputStream(Files.newOutputStream(path, StandardOpenOption.CREATE_NEW));
            return new FileRecordWriter() {
                @Override
                public void write(PersistenceRecord record) throws IOException {
                    SERIALISER.write(out, record);
                }

                @Override
                public void flush() throws IOException {
                    out.flush();
                }

                @Override
                public void close() throws IOException {
                    out.close();
                }
            };
        };
    }
}
