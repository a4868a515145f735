package com.dortaria.diffusion.cache;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * A cache whose values are held weakly: a value that nothing else holds may be collected, and its
 * entry is then removed at the next clean up.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@ThreadSafe
public final class WeakValueCache<K, V> {

    private final Map<K, WeakReference<V>> entries = new ConcurrentHashMap<>();
    private final long cleanUpMillis;
    private final AtomicLong nextCleanUp;

    /**
     * @param cleanUpMillis how often entries whose values are gone are removed, in milliseconds
     */
    public WeakValueCache(long cleanUpMillis) {
        this.cleanUpMillis = cleanUpMillis;
        nextCleanUp = new AtomicLong(System.currentTimeMillis() + cleanUpMillis);
    }

    /** @return the value held for the key, or null if there is none */
    public V get(K key) {
        final long due = nextCleanUp.get();
        final long now = System.currentTimeMillis();
        if (now >= due && nextCleanUp.compareAndSet(due, now + cleanUpMillis)) {
            entries.values().removeIf(reference -> reference.get() == null);
        }
        final WeakReference<V> reference = entries.get(key);
        return reference == null ? null : reference.get();
    }

    /** Holds the value for the key. */
    public void put(K key, V value) {
        entries.put(key, new WeakReference<>(value));
    }
}
