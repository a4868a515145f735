package com.dortaria.diffusion.persistence;

/**
 * Makes {@link PersistenceCompacter}s.
 */
public interface PersistenceCompacterFactory {

    /** @return a new compacter with no records */
    PersistenceCompacter newCompacter();
}
