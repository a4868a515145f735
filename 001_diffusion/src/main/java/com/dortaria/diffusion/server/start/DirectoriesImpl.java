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

    /**
     * @param config gives the server's home
     */
    public DirectoriesImpl(BootstrapConfig config) {
        dataDirectory = config.getDiffusionHome().resolve("data");
    }

    @Override
    public Path getDataDirectory() {
        return dataDirectory;
    }
}
