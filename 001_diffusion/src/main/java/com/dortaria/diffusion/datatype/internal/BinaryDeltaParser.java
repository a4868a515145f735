package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;

/**
 * Reads the operations of a binary delta one at a time, in the form {@link BinaryDeltaSerialiser}
 * writes. Not thread-safe.
 */
public final class BinaryDeltaParser {

    /** Receives a match operation. */
    @FunctionalInterface
    public interface MatchHandler {
        /** @param start the first byte of the old value; @param length the number of bytes */
        void onMatch(int start, int length);
    }

    /** Receives an insert operation. */
    @FunctionalInterface
    public interface InsertHandler {
        /** The inserted bytes are {@code length} bytes of {@code bytes} from {@code offset}. */
        void onInsert(byte[] bytes, int offset, int length);
    }

    private final byte[] ops;
    private int position;

    BinaryDeltaParser(byte[] ops) {
        this.ops = ops;
    }

    /**
     * Passes the next operation to one of the handlers.
     *
     * @return false if there was no operation left
     * @throws InvalidDataException if the delta is malformed
     */
    public boolean next(MatchHandler match, InsertHandler insert) {
        if (position >= ops.length) {
            return false;
        }
        final IBytesInputStream in = new IBytesInputStream(ops, position, ops.length - position);
        try {
            final long header = EncodedDataCodec.readInt64(in);
            if ((header & 1) == 0) {
                final long start = header >>> 1;
                final int length = EncodedDataCodec.readInt32(in);
                position = ops.length - in.available();
                if (start > Integer.MAX_VALUE || length < 0) {
                    throw new InvalidDataException("Invalid match in binary delta");
                }
                match.onMatch((int) start, length);
            }
            else {
                final long length = header >>> 1;
                final int offset = ops.length - in.available();
                if (length > in.available()) {
                    throw new InvalidDataException("Insert runs past the end of the binary delta");
                }
                position = offset + (int) length;
                insert.onInsert(ops, offset, (int) length);
            }
        }
        catch (IOException e) {
            throw new InvalidDataException("Malformed binary delta");
        }
        return true;
    }

    /**
     * @return a mark of the current position, for {@link #reset(Object)}
     */
    public Object mark() {
        return position;
    }

    /**
     * Returns to a position given by {@link #mark()}.
     */
    public void reset(Object mark) {
        position = (Integer) mark;
    }
}
