/*
 * Compacts persistence records so each path keeps only its latest record: a record with a value
 * replaces any earlier one for its path, and a record without a value drops the path. Each call to
 * newCompacter returns a new compacter. The compacter is not thread safe, so one caller feeds it
 * records in log order and then reads compactedRecords.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Makes compacters that keep the latest record of each path and drop a path when it is removed.
 */
@Immutable
public final class PersistenceCompacterFactoryImpl implements PersistenceCompacterFactory {

    @Override
    public PersistenceCompacter newCompacter() {
        return new LatestRecordCompacter();
    }

    @NotThreadSafe
    private static final class LatestRecordCompacter implements PersistenceCompacter {
        private final Map<String, PersistenceRecord> theRecords = new LinkedHashMap<>();

        @Override
        public void load(Iterator<PersistenceRecord> records) {
            records.forEachRemaining(this::compact);
        }

        @Override
        public void compact(PersistenceRecord record) {
            // Removing before putting moves a replaced path to the end of the LinkedHashMap, so
            // compactedRecords lists paths in the order last changed; for example, records for a,
            // b, a give b then a.
            theRecords.remove(record.getPath());
            if (record.getValue() != null) {
                theRecords.put(record.getPath(), record);
            }
        }

        @Override
        public List<PersistenceRecord> compactedRecords() {
            return new ArrayList<>(theRecords.values());
        }

        /** The records hold no time series events, so no query selects any. */
        @Override
        public RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters) {
            return new RangeQueryResult(List.of());
        }
    }
}
