package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

/**
 * Parses range expressions of time series topic properties.
 */
public interface TimeSeriesRangeParser {

    /**
     * A range: a count limit and a duration.
     */
    interface Range {

        /** @return the maximum number of events */
        int getLimit();

        /** @return the maximum age in milliseconds; {@code Long.MAX_VALUE} for no bound */
        long getDuration();

        /** @return range query parameters selecting the range */
        RangeQueryParameters asRangeQueryParameters();
    }

    /**
     * @throws IllegalArgumentException if the expression is not valid
     */
    Range parse(String expression);
}
