package com.dortaria.diffusion.datatype.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser.Range;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The rules of the value layer: deltas, validation and range expressions.
 */
class ValueLayerTest {

    private static final BinaryDeltaType DELTAS = BinaryDeltaType.INSTANCE;

    private static IBytes bytes(String s) {
        return IBytes.toIBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void deltaWhenSmallerThanValueElseReplacement() {
        final IBytes old = bytes("the quick brown fox jumps");
        final IBytes small = bytes("the quick red fox jumps");
        final BinaryDelta delta = DELTAS.diff(old, small);
        assertFalse(BinaryDeltaType.isReplacement(delta));
        assertEquals(small, DELTAS.apply(old, DELTAS.readDelta(DELTAS.toBytes(delta))));

        final IBytes other = bytes("entirely different");
        final BinaryDelta replacement = DELTAS.diff(old, other);
        assertTrue(BinaryDeltaType.isReplacement(replacement));
        assertTrue(DELTAS.isValueCheaper(other, replacement));
        assertEquals(other, DELTAS.apply(old, replacement));

        assertSame(DELTAS.noChange(), DELTAS.diff(old, bytes("the quick brown fox jumps")));
        assertSame(old, DELTAS.apply(old, DELTAS.noChange()));
    }

    @Test
    void deltaThatDoesNotFitIsInvalid() {
        final BinaryDelta delta = DELTAS.diff(bytes("abcdefghij"), bytes("abcdefghiXj"));
        assertThrows(InvalidDataException.class, () -> DELTAS.apply(bytes("abc"), delta));
        assertThrows(InvalidDataException.class, () -> DELTAS.readDelta(bytes("\u0007")));
    }

    @Test
    void cborTypesValidateTheirKind() {
        assertEquals(42L, CborDataType.INT64.readValue(CborDataType.INT64.toBytes(42L)));
        assertEquals(null, CborDataType.STRING.readValue(CborDataType.STRING.toBytes(null)));
        assertThrows(InvalidDataException.class, () -> CborDataType.INT64.validate(CborDataType.STRING.toBytes("x")));
        assertThrows(InvalidDataException.class, () -> CborDataType.INT64.validate(CborDataType.DOUBLE.toBytes(1.5)));
        assertThrows(InvalidDataException.class, () -> CborDataType.JSON.validate(bytes("")));
    }

    @Test
    void rangeExpressions() {
        final TimeSeriesRangeParserImpl parser = new TimeSeriesRangeParserImpl();
        final Range range = parser.parse("limit 100 last 2h");
        assertEquals(100, range.getLimit());
        assertEquals(7_200_000L, range.getDuration());
        assertEquals(Long.MAX_VALUE, parser.parse("limit 5").getDuration());
        assertEquals(30_000L, parser.parse("last 30s").asRangeQueryParameters().getDuration());
        for (String bad : new String[] {"", "limit", "limit 1 limit 2", "last 5y", "limit 99999999999"}) {
            assertThrows(IllegalArgumentException.class, () -> parser.parse(bad), bad);
        }
    }
}
