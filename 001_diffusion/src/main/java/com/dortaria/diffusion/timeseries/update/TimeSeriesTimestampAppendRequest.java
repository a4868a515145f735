package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request to append an event with a timestamp to a time series topic.
 */
@Immutable
public final class TimeSeriesTimestampAppendRequest extends TimeSeriesAppendRequest implements Serializable {

    private final long timestamp;

    /**
     * Constructor.
     */
    public TimeSeriesTimestampAppendRequest(String topicPath, DataType<?> dataType, IBytes value, long timestamp) {
        super(topicPath, dataType, value);
        this.timestamp = timestamp;
    }

    /** @return the timestamp of the event */
    public long getTimestamp() {
        return timestamp;
    }
}
