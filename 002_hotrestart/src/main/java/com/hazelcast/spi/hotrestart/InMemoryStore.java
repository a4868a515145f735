package com.hazelcast.spi.hotrestart;

/**
 * An in-memory store for records deserialized from a hot restart log. Used during replay.
 */
public interface InMemoryStore {
    /**
     * Handles a new record that has been encountered in a hot restart log and
     * must be injected to the in-memory storage.
     *
     * @param keyBytes key of the record, in serialized form
     * @param valueBytes value of the record, in serialized form
     * @return {@code non-null} if the record should be written to the new chunk file
     */
    KeyHandle accept(byte[] keyBytes, byte[] valueBytes);

    /**
     * Copy the value of the record with the supplied key to the supplied {@code RecordDataSink}.
     * @return true if there was such an entry and it was copied, false otherwise
     */
    boolean copyEntry(KeyHandle keyHandle, RecordDataSink sink);
}
