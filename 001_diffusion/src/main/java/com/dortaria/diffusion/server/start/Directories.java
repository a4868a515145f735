package com.dortaria.diffusion.server.start;

/**
 * The directories in which the server keeps its files.
 */
public interface Directories {
}
