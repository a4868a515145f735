package com.dortaria.diffusion.server.timeseries;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

/**
 * Something that answers time series range queries.
 */
public interface TimeSeriesQueryable {

    /**
     * @return the events the parameters select
     */
    RangeQueryResult query(RangeQueryParameters parameters);
}
