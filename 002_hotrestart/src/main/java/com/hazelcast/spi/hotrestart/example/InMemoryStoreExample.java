/*
 * Shows a registry that keeps one in-memory store per prefix, created on first request, and two
 * kinds of store fed the same replayed records. The heavy store keeps each key's latest value and
 * its key handle, and can copy a live entry to a sink; the light store keeps only sizes and copies
 * nothing. main feeds each store four records, the last a tombstone for beta, then gives the heavy
 * store a newer alpha. It prints both stores in insertion order and tries to copy alpha and beta.
 */
package com.hazelcast.spi.hotrestart.example;

import com.hazelcast.spi.hotrestart.InMemoryStore;
import com.hazelcast.spi.hotrestart.InMemoryStoreRegistry;
import com.hazelcast.spi.hotrestart.KeyHandle;
import com.hazelcast.spi.hotrestart.RecordDataSink;
import com.hazelcast.spi.hotrestart.impl.HeavyKey;
import com.hazelcast.spi.hotrestart.impl.gc.HeavyRecord;
import com.hazelcast.spi.hotrestart.impl.gc.LightRecord;
import com.hazelcast.spi.hotrestart.impl.gc.Record;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The caller's part of the library: a registry of in-memory stores by prefix that takes
 * records replayed from a log, then prints what each store holds.
 */
public final class InMemoryStoreExample implements InMemoryStoreRegistry {
    private final Map<Long, InMemoryStore> stores = new LinkedHashMap<>();

    @Override
    public InMemoryStore inMemoryStoreForPrefix(long prefix) {
        // Both methods share one map, so a prefix keeps whichever store was created for it first;
        // asking for a provisional store for prefix 1 afterwards returns the heavy one.
        return stores.computeIfAbsent(prefix, p -> new HeavyStore());
    }

    @Override
    public InMemoryStore provisionalInMemoryStoreForPrefix(long prefix) {
        return stores.computeIfAbsent(prefix, p -> new LightStore());
    }

    /**
     * Keeps each key's value, with a heavy record for it.
     */
    private static final class HeavyStore implements InMemoryStore {
        /**
         * Keys are wrapped in ByteBuffer because its equals and hashCode go by content, while byte
         * arrays compare by reference.
         */
        private final Map<ByteBuffer, HeavyRecord> records = new LinkedHashMap<>();
        private final Map<ByteBuffer, byte[]> values = new HashMap<>();
        /**
         * One counter for all keys of this store, starting at 1 on the first accept.
         */
        private long seq;

        @Override
        public KeyHandle accept(byte[] keyBytes, byte[] valueBytes) {
            final ByteBuffer key = ByteBuffer.wrap(keyBytes);
            final HeavyRecord old = records.get(key);
            // A key seen before keeps its first handle, so handles given out earlier still lead to
            // the key.
            final HeavyKey handle = old == null ? new HeavyKey(keyBytes) : old.keyHandle;
            // A newer record, including a tombstone, replaces the old one under the same key; beta
            // goes from seq 2 to seq 4.
            records.put(key, new HeavyRecord(++seq, handle, valueBytes));
            values.put(key, valueBytes);
            return handle;
        }

        @Override
        public boolean copyEntry(KeyHandle keyHandle, RecordDataSink sink) {
            // The handle has to be a HeavyKey; any other kind of handle throws ClassCastException
            // here.
            final ByteBuffer key = ByteBuffer.wrap(((HeavyKey) keyHandle).keyBytes);
            final HeavyRecord record = records.get(key);
            // A missing or removed key copies nothing and returns false; in main, beta gives
            // false.
            if (record == null || record.isTombstone()) {
                return false;
            }
            // The key comes from the stored handle and the value from the separate values map.
            sink.write(record.keyHandle.keyBytes, values.get(key));
            return true;
        }

        @Override
        public String toString() {
            return describe(records);
        }
    }

    /**
     * Keeps only the sizes of each key's record, so it has nothing to copy out.
     */
    private static final class LightStore implements InMemoryStore {
        private final Map<ByteBuffer, LightRecord> records = new LinkedHashMap<>();
        private long seq;

        @Override
        public KeyHandle accept(byte[] keyBytes, byte[] valueBytes) {
            // Each accept makes a new handle, even for a key already held.
            final HeavyKey handle = new HeavyKey(keyBytes);
            // The tombstone is recognised by reference and recorded as size -1; an ordinary empty
            // array has length 0 and stays live.
            final int valueSize = valueBytes == Record.TOMBSTONE_VALUE ? -1 : valueBytes.length;
            // Replacing an entry keeps the key's first position, so beta stays second in the
            // printout with seq 4.
            records.put(ByteBuffer.wrap(keyBytes), new LightRecord(++seq, handle, keyBytes.length, valueSize));
            return handle;
        }

        @Override
        public boolean copyEntry(KeyHandle keyHandle, RecordDataSink sink) {
            // No values are kept, so there is never anything to copy.
            return false;
        }

        @Override
        public String toString() {
            return describe(records);
        }
    }

    private static String describe(Map<ByteBuffer, ? extends Record<?>> records) {
        final StringBuilder text = new StringBuilder();
        // duplicate gives decode its own position to advance, so the map key's buffer is not moved
        // and still matches on later lookups.
        records.forEach((key, record) -> text.append(String.format("  %s seq=%d size=%d%s%n",
            StandardCharsets.UTF_8.decode(key.duplicate()), record.seq, record.size(),
            record.isTombstone() ? " tombstone" : "")));
        return text.toString();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Replays a short log into two stores and prints them.
     */
    public static void main(String[] args) {
        final InMemoryStoreExample registry = new InMemoryStoreExample();
        final InMemoryStore heavy = registry.inMemoryStoreForPrefix(1L);
        final InMemoryStore light = registry.provisionalInMemoryStoreForPrefix(2L);
        for (InMemoryStore store : new InMemoryStore[] {heavy, light}) {
            store.accept(bytes("alpha"), bytes("first"));
            store.accept(bytes("beta"), bytes("second"));
            store.accept(bytes("gamma"), bytes("third"));
            // Only this shared array counts as a removal; a new empty array would be stored as a
            // live empty value.
            store.accept(bytes("beta"), Record.TOMBSTONE_VALUE);
        }
        // The heavy store keeps alpha's handle and position but gives it seq 5 and the value
        // "first again", 11 bytes.
        final KeyHandle alpha = heavy.accept(bytes("alpha"), bytes("first again"));
        registry.stores.forEach((prefix, store) -> System.out.printf("store %d:%n%s", prefix, store));
        final RecordDataSink sink = (key, value) -> System.out.printf("copied %s = %s%n",
            new String(key, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8));
        // Prints the copied pair "alpha = first again" and then true.
        System.out.println("copy alpha: " + heavy.copyEntry(alpha, sink));
        // A new HeavyKey with equal bytes still finds beta, since lookup goes by content; it gives
        // false because beta's record is a tombstone.
        System.out.println("copy beta: " + heavy.copyEntry(new HeavyKey(bytes("beta")), sink));
    }
}
