/*
 * Resolves the server's data and usage directories once, at construction, as the "data" and
 * "usage" subdirectories of the home that the bootstrap configuration gives, and returns those
 * fixed paths thereafter.
 */
package com.dortaria.diffusion.server.start;

import com.dortaria.diffusion.configuration.BootstrapConfig;

import java.nio.file.Path;

import net.jcip.annotations.Immutable;

/**
 * The server's directories, in its home.
 */
@Immutable
public final class DirectoriesImpl implements Directories {

    private final Path dataDirectory;
    private final Path usageDirectory;

    /**
     * @param config gives the server's home
     */
    public DirectoriesImpl(BootstrapConfig config) {
        // Resolving only joins paths and touches no files, so neither directory needs to exist
        // here.
        dataDirectory = config.getDiffusionHome().resolve("data");
        usageDirectory = config.getDiffusionHome().resolve("usage");
    }

    @Override
    public Path getDataDirectory() {
        return dataDirectory;
    }

    @Override
    public Path getUsageDirectory() {
        return usageDirectory;
    }
}
