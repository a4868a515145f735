package com.dortaria.diffusion.persistence.file;

/**
 * The file persistence manager.
 */
public final class FilePersistenceManagerImpl {
}
