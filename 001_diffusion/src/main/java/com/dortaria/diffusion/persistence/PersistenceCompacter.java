package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.Iterator;
import java.util.List;

/**
 * Reduces a sequence of records to the fewest that give the same state.
 */
public interface PersistenceCompacter {

    /** Compacts each record in turn. */
    void load(Iterator<PersistenceRecord> records) throws PersistenceException;

    /** Compacts a record into the state. */
    void compact(PersistenceRecord record) throws PersistenceException;

    /** @return the records that give the state, in the order they were last changed */
    List<PersistenceRecord> compactedRecords();

    /**
     * @param path the path of a time series topic
     * @param parameters what to select
     * @return the events selected
     */
    RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters);
}
