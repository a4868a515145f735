package com.hazelcast.spi.hotrestart;

/**
 * Will create new instances of {@code In-Memory Store} on demand.
 * To be provided to Hot Restart when initializing or restarting.
 */
public interface InMemoryStoreRegistry {
    /**
     * Registers a new in-memory store for the given prefix.
     * @return in-memory store instance.
     */
    InMemoryStore inMemoryStoreForPrefix(long prefix);

    /**
     * Registers a new, provisional in-memory store for the given prefix.
     * @return in-memory store instance.
     */
    InMemoryStore provisionalInMemoryStoreForPrefix(long prefix);
}
