package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request to edit an event of a time series topic: to append a new value for the original event of a
 * sequence number.
 */
@Immutable
public final class TimeSeriesEditRequest extends TimeSeriesAppendRequest {

    private static final long serialVersionUID = 1L;

    private final long originalSequence;

    /**
     * Constructor.
     */
    public TimeSeriesEditRequest(String topicPath, DataType<?> dataType, IBytes value, long originalSequence) {
        super(topicPath, dataType, value);
        this.originalSequence = originalSequence;
    }

    /** @return the sequence number of the original event */
    public long getOriginalSequence() {
        return originalSequence;
    }
}
