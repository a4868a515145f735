package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes binary delta operations. Each operation starts with a variable-length header: an even
 * header {@code 2s} is a match of the old value from position {@code s}, followed by its length;
 * an odd header {@code 2n+1} is an insert of the {@code n} bytes that follow.
 */
public final class BinaryDeltaSerialiser {

    private BinaryDeltaSerialiser() {
    }

    /**
     * Writes the header of an insert; the caller writes the inserted bytes after it.
     */
    public static void writeInsertLength(OutputStream out, int length) throws IOException {
        EncodedDataCodec.writeInt64(out, ((long) length << 1) | 1);
    }

    /**
     * Writes a match of {@code length} bytes of the old value from {@code start}.
     */
    public static void writeMatch(OutputStream out, int start, int length) {
        try {
            EncodedDataCodec.writeInt64(out, (long) start << 1);
            EncodedDataCodec.writeInt32(out, length);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes an insert of {@code length} bytes of {@code bytes} from {@code offset}.
     */
    public static void writeInsert(OutputStream out, byte[] bytes, int offset, int length) {
        try {
            writeInsertLength(out, length);
            out.write(bytes, offset, length);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
