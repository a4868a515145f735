package com.hazelcast.spi.hotrestart;

/**
 * Opaque handle to the key of a record that an {@link InMemoryStore} keeps.
 */
public interface KeyHandle {
}
