package com.hazelcast.spi.hotrestart;

/**
 * Receives the key and value of a record that an {@link InMemoryStore} copies out.
 */
public interface RecordDataSink {
    /**
     * Takes one record, both parts in serialized form.
     */
    void write(byte[] keyBytes, byte[] valueBytes);
}
