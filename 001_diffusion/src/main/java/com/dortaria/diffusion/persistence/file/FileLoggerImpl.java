package com.dortaria.diffusion.persistence.file;

/**
 * The file logger.
 */
public final class FileLoggerImpl {
}
