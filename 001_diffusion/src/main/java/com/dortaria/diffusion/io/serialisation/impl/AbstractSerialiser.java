package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Base of serialisers: a malformed stream that makes reading throw an unchecked exception is
 * reported as an {@link IOException}. A collection is written as its size then its elements; a
 * byte array as its length (-1 for null) then its bytes.
 *
 * @param <T> the type
 */
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    @Override
    public final T read(InputStream in) throws IOException {
        try {
            return readUnchecked(in);
        }
        catch (RuntimeException e) {
            throw new IOException("Malformed input", e);
        }
    }

    /** @return the next value of the stream */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    /** Writes a collection with a serialiser of its elements. */
    protected static <E> void writeCollection(
        OutputStream out, Serialiser<E> serialiser, Collection<? extends E> values) throws IOException {
        EncodedDataCodec.writeInt32(out, values.size());
        for (E value : values) {
            serialiser.write(out, value);
        }
    }

    /** @return a collection written by {@link #writeCollection}, made by the factory from its size */
    protected static <E, C extends Collection<E>> C readCollection(
        InputStream in, IntFunction<C> factory, Serialiser<E> serialiser) throws IOException {
        final int size = EncodedDataCodec.readInt32(in);
        final C result = factory.apply(size);
        for (int i = 0; i < size; i++) {
            result.add(serialiser.read(in));
        }
        return result;
    }

    /** @return a list written by {@link #writeCollection} */
    protected static <E> List<E> readList(InputStream in, Serialiser<E> serialiser) throws IOException {
        return readCollection(in, ArrayList::new, serialiser);
    }

    /** Writes a byte array, which may be null. */
    protected static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        EncodedDataCodec.writeInt32(out, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            out.write(bytes);
        }
    }

    /** @return a byte array written by {@link #writeBytes}, or null */
    protected static byte[] readBytes(InputStream in) throws IOException {
        final int length = EncodedDataCodec.readInt32(in);
        if (length < 0) {
            return null;
        }
        final byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException();
        }
        return bytes;
    }
}
