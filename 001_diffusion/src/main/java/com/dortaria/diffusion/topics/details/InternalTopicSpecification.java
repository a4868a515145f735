package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.DataType;

/**
 * A validated topic specification with the settings its properties give.
 *
 * @param <V> the class of the topic's values
 */
public interface InternalTopicSpecification<V> extends TopicSpecification {

    /**
     * Whether updates may be conflated for slow subscribers.
     */
    enum ConflationPolicy {
        /** Never conflate. */
        OFF,
        /** Conflate when needed. */
        CONFLATE
    }

    /** @return whether the topic keeps its latest value */
    boolean retainsValue();

    /** @return whether subscribers get values only, never deltas */
    boolean publishesValuesOnly();

    /** @return whether updates are checked against the data type */
    boolean validatesValues();

    /** @return whether this is a metric alert topic */
    boolean isAlertTopic();

    /** @return the conflation policy */
    ConflationPolicy getConflationPolicy();

    /** @return whether the other has the same type and properties, ignoring the creator */
    boolean equalsIgnoringCreator(TopicSpecification other);

    /** @return the data type of the topic's values */
    DataType<V> getDataType();

    /** @return the data type of the event values of a time series topic, null for other types */
    DataType<?> getTimeSeriesValueDataType();
}
