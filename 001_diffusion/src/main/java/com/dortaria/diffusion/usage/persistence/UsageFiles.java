package com.dortaria.diffusion.usage.persistence;

import java.io.IOException;

/**
 * The usage files: one active file being written, and the archived ones.
 */
interface UsageFiles {

    /** Archives, unchanged, any active file that an earlier run left. */
    void recoverActiveDirectory();

    /**
     * @param fileName the name of the new active file
     * @return a writer of the new file
     * @throws IOException if the file cannot be created
     */
    UsageFileWriter createActiveFileWriter(String fileName) throws IOException;

    /**
     * @param writer the closed writer of the active file to archive
     * @throws IOException if the file cannot be moved
     */
    void archiveActiveFile(UsageFileWriter writer) throws IOException;
}
