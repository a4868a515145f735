package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request to append an event to a time series topic.
 */
@Immutable
public class TimeSeriesAppendRequest implements Serializable {

    private final String topicPath;
    private final DataType<?> dataType;
    private final IBytes value;

    /**
     * Constructor.
     */
    public TimeSeriesAppendRequest(String topicPath, DataType<?> dataType, IBytes value) {
        this.topicPath = topicPath;
        this.dataType = dataType;
        this.value = value;
    }

    /** @return the topic path */
    public final String getTopicPath() {
        return topicPath;
    }

    /** @return the data type of the value */
    public final DataType<?> getDataType() {
        return dataType;
    }

    /** @return the value */
    public final IBytes getValue() {
        return value;
    }
}
