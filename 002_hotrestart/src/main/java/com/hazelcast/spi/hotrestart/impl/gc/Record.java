package com.hazelcast.spi.hotrestart.impl.gc;

import com.hazelcast.spi.hotrestart.KeyHandle;

/**
 * A record of the hot restart log: a key handle and the sequence number it was written with.
 *
 * @param <T> the type of key handle
 */
public abstract class Record<T extends KeyHandle> {
    /** The value that marks a removed record; compared by reference. */
    public static final byte[] TOMBSTONE_VALUE = new byte[0];

    /** Fixed overhead of a record in the log, in bytes. */
    static final long RECORD_OVERHEAD = 24L;

    /** The key of this record. */
    public final T keyHandle;

    /** The sequence number of this record. */
    public final long seq;

    protected Record(T keyHandle, long seq) {
        this.keyHandle = keyHandle;
        this.seq = seq;
    }

    /**
     * @return whether this record marks a removed entry
     */
    public abstract boolean isTombstone();

    /**
     * @return the size of this record in the log, in bytes
     */
    public abstract long size();

    /**
     * @return the size in the log of a record with the given key and value
     */
    public static long size(byte[] key, byte[] value) {
        return RECORD_OVERHEAD + key.length + value.length;
    }
}
