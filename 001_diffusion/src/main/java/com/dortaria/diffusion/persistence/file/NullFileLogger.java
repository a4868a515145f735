package com.dortaria.diffusion.persistence.file;

/**
 * The null file logger.
 */
public final class NullFileLogger {
}
