package com.dortaria.diffusion.server.start;

import java.nio.file.Path;

/**
 * The directories in which the server keeps its files.
 */
public interface Directories {

    /** @return the directory that holds the usage files */
    Path getUsageDirectory();
}
