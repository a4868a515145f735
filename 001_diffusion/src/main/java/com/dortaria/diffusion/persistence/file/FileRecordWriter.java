package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Writes records to a file.
 */
public interface FileRecordWriter extends Closeable, Flushable {

    /** Writes a record. */
    void write(PersistenceRecord record) throws IOException;
}
