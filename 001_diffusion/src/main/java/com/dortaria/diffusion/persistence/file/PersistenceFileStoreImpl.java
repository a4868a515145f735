package com.dortaria.diffusion.persistence.file;

/**
 * The persistence file store.
 */
public final class PersistenceFileStoreImpl {
}
