package com.dortaria.diffusion.persistence.file;

/**
 * Makes the factories of record files.
 */
public interface FileRecordFactories {

    /** @return a factory of record file writers */
    FileRecordWriterFactory createFileWriterFactory();
}
