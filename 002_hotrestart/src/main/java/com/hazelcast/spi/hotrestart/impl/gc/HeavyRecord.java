/*
 * Keeps a record's full value bytes beside its key, deriving tombstone status and size from those
 * bytes on each call.
 */
package com.hazelcast.spi.hotrestart.impl.gc;

import com.hazelcast.spi.hotrestart.impl.HeavyKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Stores record data.
 */
public class HeavyRecord extends Record<HeavyKey> {
    private final byte[] value;

    @SuppressFBWarnings(value = "EI",
            justification = "keyBytes is an effectively immutable array (it is illegal to change its contents)")
    public HeavyRecord(long seq, HeavyKey keyHandle, byte[] value) {
        super(keyHandle, seq);
        this.value = value;
    }

    @Override public boolean isTombstone() {
        // Reference comparison, so only the shared TOMBSTONE_VALUE instance marks a tombstone, not
        // an equal array.
        return value == TOMBSTONE_VALUE;
    }

    @Override public long size() {
        // Computed on every call from the stored bytes, not cached.
        return size(keyHandle.keyBytes, value);
    }
}
