/*
 * Manages usage files on disk in two subdirectories of the usage directory: each file is created
 * in "active" and moved to "archive" when finished. recoverActiveDirectory moves whatever is left
 * in "active" into "archive" unchanged, and a new file then goes through createActiveFileWriter
 * and later archiveActiveFile. Each subdirectory is created, if missing, right before it is used,
 * so neither has to exist beforehand.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.server.start.Directories;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Keeps the active file in the "active" subdirectory of the usage directory and moves each
 * finished file to the "archive" subdirectory. An archived name already taken gets a suffix
 * "_1", "_2", ... before its extension.
 */
@ThreadSafe
final class UsageFilesImpl implements UsageFiles {

    /** The number of snapshots after which a file is switched. */
    private static final int MAXIMUM_RECORDS = 1000;

    private final Path theActiveDirectory;
    private final Path theArchiveDirectory;
    private final int theMaximumRecords;

    /**
     * @param directories gives the usage directory
     */
    UsageFilesImpl(Directories directories) {
        this(directories.getUsageDirectory(), MAXIMUM_RECORDS);
    }

    UsageFilesImpl(Path usageDirectory, int maximumRecords) {
        theActiveDirectory = usageDirectory.resolve("active");
        theArchiveDirectory = usageDirectory.resolve("archive");
        theMaximumRecords = maximumRecords;
    }

    @Override
    public void recoverActiveDirectory() {
        try {
            Files.createDirectories(theActiveDirectory);
            // Files.list keeps the directory open, so the stream is closed by try-with-resources;
            // casting its iterator to an Iterable allows a plain loop, from which archive's
            // IOException can propagate.
            try (Stream<Path> files = Files.list(theActiveDirectory)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    archive(file);
                }
            }
        }
        catch (IOException e) {
            // Wrapping keeps the interface method free of checked exceptions; a failure stops
            // recovery and leaves any files not yet moved in "active".
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public UsageFileWriter createActiveFileWriter(String fileName) throws IOException {
        Files.createDirectories(theActiveDirectory);
        return new UsageFileWriter(theActiveDirectory.resolve(fileName), theMaximumRecords);
    }

    @Override
    public void archiveActiveFile(UsageFileWriter writer) throws IOException {
        archive(writer.getPath());
    }

    private void archive(Path file) throws IOException {
        Files.createDirectories(theArchiveDirectory);
        final String name = file.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        // The last dot splits off the extension, so "usage.2.json" gives the base "usage.2" and
        // the extension ".json"; a name without a dot gets an empty extension.
        final String base = dot < 0 ? name : name.substring(0, dot);
        final String extension = dot < 0 ? "" : name.substring(dot);
        Path target = theArchiveDirectory.resolve(name);
        // Suffixes are tried from 1 upward until a name is free: if "u.json" and "u_1.json" are
        // already archived, the file becomes "u_2.json".
        for (int i = 1; Files.exists(target); i++) {
            target = theArchiveDirectory.resolve(base + "_" + i + extension);
        }
        Files.move(file, target);
    }
}
