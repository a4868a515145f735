package com.dortaria.diffusion.persistence.file;

/**
 * The file diagnostic logger.
 */
public final class FileDiagnosticLoggerImpl {
}
