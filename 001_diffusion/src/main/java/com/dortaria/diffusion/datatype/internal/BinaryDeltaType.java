/*
 * Computes binary deltas by trimming the longest common prefix and then the longest common suffix.
 * BinaryDeltaSerialiser encodes the result as at most three operations: match the prefix, insert
 * the differing middle of the new value, then match the suffix. apply and readDelta walk those
 * operations with BinaryDeltaParser, and apply builds the new value from matched ranges of the old
 * value and the inserted bytes. Equal values, and empty delta bytes, both give one shared delta
 * with no operations, which apply answers by returning the old value itself.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Differences between binary values: the common prefix and suffix are matched and the middle of
 * the new value is inserted. A delta that would cost at least as much as the new value is a
 * replacement, which inserts the whole value.
 */
@Immutable
public final class BinaryDeltaType implements DeltaType<Bytes, BinaryDelta> {

    /** The instance. */
    public static final BinaryDeltaType INSTANCE = new BinaryDeltaType();

    /**
     * Has no operations, so hasChanges is false and toBytes gives empty bytes, which readDelta
     * maps back to this instance.
     */
    private static final InternalBinaryDelta NO_CHANGE = new InternalBinaryDelta(new byte[0], false);

    private BinaryDeltaType() {
    }

    /**
     * @return whether the delta replaces the whole value because it was too costly
     */
    public static boolean isReplacement(BinaryDelta delta) {
        // Casts, so a BinaryDelta made by any other class fails with ClassCastException.
        return ((InternalBinaryDelta) delta).isReplacement();
    }

    @Override
    public BinaryDelta diff(Bytes oldValue, Bytes newValue) {
        final byte[] a = oldValue.toByteArray();
        final byte[] b = newValue.toByteArray();
        if (Arrays.equals(a, b)) {
            return NO_CHANGE;
        }
        final int max = Math.min(a.length, b.length);
        int prefix = 0;
        while (prefix < max && a[prefix] == b[prefix]) {
            prefix++;
        }
        int suffix = 0;
        // The bound max - prefix keeps the suffix from overlapping the prefix in either array. For
        // example, old abc and new abbc give prefix 2 (ab), and with max 3 the suffix can reach at
        // most 1 (c), so only the middle b is inserted.
        while (suffix < max - prefix && a[a.length - 1 - suffix] == b[b.length - 1 - suffix]) {
            suffix++;
        }
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        if (prefix > 0) {
            BinaryDeltaSerialiser.writeMatch(out, 0, prefix);
        }
        if (b.length - prefix - suffix > 0) {
            BinaryDeltaSerialiser.writeInsert(out, b, prefix, b.length - prefix - suffix);
        }
        if (suffix > 0) {
            BinaryDeltaSerialiser.writeMatch(out, a.length - suffix, suffix);
        }
        final byte[] ops = out.toIBytes().toByteArray();
        // If the encoded operations are at least as long as the new value, one insert of the whole
        // value is returned instead and marked as a replacement.
        if (ops.length >= b.length) {
            final IBytesOutputStream replacement = IBytesOutputStreamImpl.forThread();
            BinaryDeltaSerialiser.writeInsert(replacement, b, 0, b.length);
            return new InternalBinaryDelta(replacement.toIBytes().toByteArray(), true);
        }
        return new InternalBinaryDelta(ops, false);
    }

    @Override
    public BinaryDelta noChange() {
        return NO_CHANGE;
    }

    @Override
    public BinaryDelta readDelta(Bytes bytes) throws InvalidDataException {
        if (bytes.length() == 0) {
            return NO_CHANGE;
        }
        final InternalBinaryDelta delta = new InternalBinaryDelta(bytes.toByteArray(), false);
        final BinaryDeltaParser parser = delta.createParser();
        // The handlers do nothing. Running the parser to the end makes a malformed operation throw
        // InvalidDataException before the delta is returned. Match ranges can only be checked
        // against an old value, which apply does.
        while (parser.next((s, l) -> { }, (b, o, l) -> { })) {
            // validates every operation
        }
        return delta;
    }

    @Override
    public Bytes apply(Bytes oldValue, BinaryDelta delta) throws InvalidDataException {
        final InternalBinaryDelta d = (InternalBinaryDelta) delta;
        if (!d.hasChanges()) {
            return oldValue;
        }
        final byte[] old = oldValue.toByteArray();
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        final BinaryDeltaParser parser = d.createParser();
        while (parser.next(
            (start, length) -> {
                // The sum is widened to long so that start + length cannot overflow int before the
                // bounds check.
                if ((long) start + length > old.length) {
                    throw new InvalidDataException("Binary delta does not fit a value of " + old.length + " bytes");
                }
                out.write(old, start, length);
            },
            (bytes, offset, length) -> out.write(bytes, offset, length))) {
            // applies each operation
        }
        return out.toIBytes();
    }

    @Override
    public boolean isValueCheaper(Bytes value, BinaryDelta delta) {
        // Compares the value's length with the encoded delta's length; on a tie the value is
        // preferred.
        return value.length() <= ((InternalBinaryDelta) delta).ops().length;
    }

    @Override
    public Bytes toBytes(BinaryDelta delta) {
        return IBytes.toIBytes(((InternalBinaryDelta) delta).ops());
    }
}
