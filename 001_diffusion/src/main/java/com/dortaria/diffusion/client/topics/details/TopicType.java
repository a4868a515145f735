package com.dortaria.diffusion.client.topics.details;

/**
 * The types of topic.
 */
public enum TopicType {
    /** JSON values. */
    JSON,
    /** Binary values. */
    BINARY,
    /** String values. */
    STRING,
    /** 64-bit integer values. */
    INT64,
    /** Double-precision floating point values. */
    DOUBLE,
    /** A sequence of time-stamped events. */
    TIME_SERIES
}
