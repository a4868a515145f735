package com.dortaria.diffusion.persistence.file;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Makes {@link FileRecordWriter}s.
 */
public interface FileRecordWriterFactory {

    /**
     * @param path the file to create
     * @return a writer of the new file
     * @throws IOException if the file cannot be created
     */
    FileRecordWriter createFileWriter(Path path) throws IOException;
}
