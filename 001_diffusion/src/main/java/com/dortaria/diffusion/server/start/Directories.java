package com.dortaria.diffusion.server.start;

import java.nio.file.Path;

/**
 * The directories the server keeps its files in.
 */
public interface Directories {

    /**
     * @return the directory of the server's stored configuration (the file stores), which may not
     *         exist yet
     */
    Path getDataDirectory();

    /** @return the directory that holds the usage files */
    Path getUsageDirectory();
}
