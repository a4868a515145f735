package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * A topic whose value is a sequence of events.
 */
public interface TimeSeriesTopic extends UniversalTopic, TimeSeriesQueryable, TimeSeriesSource {

    /**
     * Appends an event stamped with the current time.
     *
     * @param principal the author
     * @param dataType the type of the value, which must be the topic's event value type
     * @return the metadata of the event
     */
    CompletionStage<EventMetadata> append(String principal, DataType<?> dataType, IBytes value);

    /**
     * Appends an event with the given timestamp, which must not be older than the latest event's.
     */
    CompletionStage<EventMetadata> append(String principal, DataType<?> dataType, IBytes value, long timestamp);

    /**
     * Appends an edit of the original event with the sequence.
     *
     * @param authorisation checks that the caller may edit the original; may throw
     */
    CompletionStage<EventMetadata> edit(
        String principal, DataType<?> dataType, IBytes value, long originalSequence,
        Consumer<EventMetadata> authorisation);

    /** @return the type of the event values */
    DataType<?> getValueDataType();
}
