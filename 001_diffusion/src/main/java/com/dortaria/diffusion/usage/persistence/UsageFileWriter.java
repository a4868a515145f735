package com.dortaria.diffusion.usage.persistence;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

import net.jcip.annotations.NotThreadSafe;

/**
 * Writes one usage file, a JSON document a line: a header, the records, and a footer. It counts
 * the records and keeps a CRC-32 of their lines (UTF-8, without line ends).
 */
@NotThreadSafe
final class UsageFileWriter {

    private final Path thePath;
    private final int theMaximumRecords;
    private final BufferedWriter theWriter;
    private final CRC32 theChecksum = new CRC32();
    private int theCount;

    UsageFileWriter(Path path, int maximumRecords) throws IOException {
        thePath = path;
        theMaximumRecords = maximumRecords;
        theWriter = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /** Writes the header line. */
    void writeHeader(String json) throws IOException {
        writeLine(json);
    }

    /**
     * Writes a record line.
     *
     * @return whether the file now holds the most records it should, so is to be switched
     */
    boolean write(String json) throws IOException {
        writeLine(json);
        theChecksum.update(json.getBytes(StandardCharsets.UTF_8));
        return ++theCount >= theMaximumRecords;
    }

    /** Writes the footer line and closes the file. */
    void close(String footerJson) throws IOException {
        writeLine(footerJson);
        theWriter.close();
    }

    /** Closes and deletes the file. */
    void delete() throws IOException {
        theWriter.close();
        Files.deleteIfExists(thePath);
    }

    private void writeLine(String json) throws IOException {
        theWriter.write(json);
        theWriter.newLine();
        theWriter.flush();
    }

    int getCount() {
        return theCount;
    }

    long getChecksum() {
        return theChecksum.getValue();
    }

    String getFileName() {
        return thePath.getFileName().toString();
    }

    Path getPath() {
        return thePath;
    }

    @Override
    public String toString() {
        return getFileName();
    }
}
