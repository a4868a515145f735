package com.dortaria.diffusion.io.encoding;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes bytes and variable-length integers. Integers are written seven bits a byte,
 * least significant group first, with the top bit set on every byte but the last; the encoding is
 * canonical, so its length is given by {@link #lengthOfEncodedInt64(long)}.
 */
public final class EncodedDataCodec {

    private EncodedDataCodec() {
    }

    /**
     * @return the next byte
     * @throws EOFException if the stream is exhausted
     */
    public static byte readByte(InputStream in) throws IOException {
        final int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    /** Writes one byte. */
    public static void writeByte(OutputStream out, byte b) throws IOException {
        out.write(b);
    }

    /** @return a 32-bit integer written by {@link #writeInt32} */
    public static int readInt32(InputStream in) throws IOException {
        final long v = readInt64(in);
        if (v >>> 32 != 0) {
            throw new IOException("Integer out of range: " + v);
        }
        return (int) v;
    }

    /** @return a 64-bit integer written by {@link #writeInt64} */
    public static long readInt64(InputStream in) throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = readByte(in);
            result |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return result;
            }
        }
        throw new IOException("Malformed integer");
    }

    /** Writes a 32-bit integer; a negative value takes five bytes. */
    public static void writeInt32(OutputStream out, int value) throws IOException {
        writeInt64(out, value & 0xFFFFFFFFL);
    }

    /** Writes a 64-bit integer. */
    public static void writeInt64(OutputStream out, long value) throws IOException {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** @return the number of bytes {@link #writeInt32} writes for the value */
    public static int lengthOfEncodedInt32(int value) {
        return lengthOfEncodedInt64(value & 0xFFFFFFFFL);
    }

    /** @return the number of bytes {@link #writeInt64} writes for the value */
    public static int lengthOfEncodedInt64(long value) {
        final int bits = 64 - Long.numberOfLeadingZeros(value);
        return bits == 0 ? 1 : (bits + 6) / 7;
    }

    /** Writes a boolean as one byte. */
    public static void writeBoolean(OutputStream out, boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }

    /** @return a boolean written by {@link #writeBoolean} */
    public static boolean readBoolean(InputStream in) throws IOException {
        final byte b = readByte(in);
        if (b != 0 && b != 1) {
            throw new IOException("Invalid boolean " + b);
        }
        return b == 1;
    }

    /** Writes a string as the length of its UTF-8 form, then that form. */
    public static void writeString(OutputStream out, String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt32(out, bytes.length);
        out.write(bytes);
    }

    /** @return a string written by {@link #writeString} */
    public static String readString(InputStream in) throws IOException {
        final int length = readInt32(in);
        if (length < 0) {
            throw new IOException("Invalid string length " + length);
        }
        return new String(readFully(in, length), StandardCharsets.UTF_8);
    }

    /**
     * @return the next {@code length} bytes
     * @throws EOFException if the stream holds fewer
     */
    public static byte[] readFully(InputStream in, int length) throws IOException {
        final byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException();
        }
        return bytes;
    }
}
