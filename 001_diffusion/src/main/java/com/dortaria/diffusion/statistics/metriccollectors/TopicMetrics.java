package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * Counts of topics and their updates.
 */
public interface TopicMetrics {

    /** Counts a value update of {@code valueBytes} sent as {@code sentBytes}. */
    void addValueUpdate(int valueBytes, int sentBytes);

    /** Counts a delta update giving {@code valueBytes}, sent as {@code deltaBytes}. */
    void addDeltaUpdate(int valueBytes, int deltaBytes);

    /** Adds to the bytes of the retained values. */
    void addBytes(long bytes);

    /** Adds to the number of retained values. */
    void addValues(int values);

    /** Counts one more topic. */
    void incrementCount();

    /** Counts one less topic. */
    void decrementCount();
}
