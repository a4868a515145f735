/*
 * Checks the two record kinds. A heavy record is a tombstone only when its value is the shared
 * tombstone array, while a light record marks one by a value size of -1. A heavy record's size is
 * 24 plus key and value lengths, so a 10-byte key and 5-byte value give 39, and a heavy tombstone
 * 34. A light tombstone gives 24 + 10 + (-1) = 33.
 */
package com.hazelcast.spi.hotrestart.impl.gc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.spi.hotrestart.impl.HeavyKey;

import org.junit.jupiter.api.Test;

class RecordTest {
    private static final HeavyKey KEY = new HeavyKey(new byte[10]);

    @Test
    void heavyRecordIsTombstoneOnlyForTheSharedTombstoneArray() {
        final HeavyRecord live = new HeavyRecord(1, KEY, new byte[5]);
        assertFalse(live.isTombstone());
        assertEquals(24 + 10 + 5, live.size());

        // A new empty array is a live value, since the tombstone is recognised by reference and
        // not by length.
        assertFalse(new HeavyRecord(2, KEY, new byte[0]).isTombstone());

        final HeavyRecord tombstone = new HeavyRecord(3, KEY, Record.TOMBSTONE_VALUE);
        assertTrue(tombstone.isTombstone());
        assertEquals(24 + 10, tombstone.size());
    }

    @Test
    void lightRecordMarksTombstoneByValueSizeMinusOne() {
        final LightRecord live = new LightRecord(1, KEY, 10, 5);
        assertFalse(live.isTombstone());
        assertEquals(39, live.size());

        final LightRecord tombstone = new LightRecord(2, KEY, 10, -1);
        assertTrue(tombstone.isTombstone());
        assertEquals(33, tombstone.size());
    }
}
