package com.hazelcast.spi.hotrestart.impl;

import com.hazelcast.spi.hotrestart.KeyHandle;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A key handle that holds the key itself, in serialized form.
 */
public final class HeavyKey implements KeyHandle {
    /** The key in serialized form; its contents must not change. */
    @SuppressFBWarnings(value = "EI2", justification = "keyBytes is effectively immutable")
    public final byte[] keyBytes;

    public HeavyKey(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }
}
