package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.hazelcast.core.ReadOnly;
import com.hazelcast.map.EntryProcessor;

import java.util.Map;

/**
 * Range queries a time series in a partition log; gives null if there is no log.
 */
public final class RangeQueryProcessor implements EntryProcessor<Integer, PartitionLog, RangeQueryResult>, ReadOnly {

    private static final long serialVersionUID = 1L;

    private final String thePath;
    private final RangeQueryParameters theParameters;

    /**
     * @param path the path of the time series topic
     * @param parameters what to select
     */
    public RangeQueryProcessor(String path, RangeQueryParameters parameters) {
        thePath = path;
        theParameters = parameters;
    }

    @Override
    public RangeQueryResult process(Map.Entry<Integer, PartitionLog> entry) {
        final PartitionLog log = entry.getValue();
        return log == null ? null : log.rangeQuery(thePath, theParameters);
    }

    @Override
    public EntryProcessor<Integer, PartitionLog, RangeQueryResult> getBackupProcessor() {
        return null;
    }
}
