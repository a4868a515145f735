/*
 * Hands out the records of a list one at a time by delegating to that list's own iterator, so
 * hasNext, next and the exception at the end all behave as the list's iterator does.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over records held in memory.
 */
public final class InMemoryPersistenceIterator implements Iterator<PersistenceRecord> {

    private final Iterator<PersistenceRecord> theRecords;

    /**
     * @param records the records
     */
    public InMemoryPersistenceIterator(List<PersistenceRecord> records) {
        theRecords = records.iterator();
    }

    @Override
    public boolean hasNext() {
        return theRecords.hasNext();
    }

    @Override
    public PersistenceRecord next() {
        return theRecords.next();
    }
}
