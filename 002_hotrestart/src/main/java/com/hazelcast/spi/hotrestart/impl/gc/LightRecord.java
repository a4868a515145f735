package com.hazelcast.spi.hotrestart.impl.gc;

import com.hazelcast.spi.hotrestart.KeyHandle;

/**
 * Light-weight version of record data.
 */
public class LightRecord extends Record<KeyHandle> {
    private final boolean isTombstone;
    private final long size;

    public LightRecord(long seq, KeyHandle keyHandle, int keySize, int valSize) {
        super(keyHandle, seq);
        // fixed per-record overhead plus key and value sizes
        this.size = RECORD_OVERHEAD + keySize + valSize;
        // A value size of -1 marks a tombstone; the size above then counts it, e.g. keySize 10
        // gives 24 + 10 - 1 = 33.
        this.isTombstone = valSize == -1;
    }

    @Override public boolean isTombstone() {
        return isTombstone;
    }

    @Override public long size() {
        return size;
    }
}
