package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A derived reference topic that is a time series.
 */
public interface DerivedTimeSeriesReferenceTopic extends DerivedReferenceTopic, TimeSeriesSource {

    /** Starts the time series with an event holding the value. */
    void initialiseFromValue(String principal, IBytes value);
}
