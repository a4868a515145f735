package com.dortaria.diffusion.server.start;

/**
 * The server's directories.
 */
public final class DirectoriesImpl implements Directories {
}
