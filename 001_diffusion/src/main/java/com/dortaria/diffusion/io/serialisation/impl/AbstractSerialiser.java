package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

import net.jcip.annotations.ThreadSafe;

/**
 * Base of serialisers: a value that fails to build from what was read (a runtime exception of
 * {@link #readUnchecked}) is reported as an {@link IOException}. Collections are written as a
 * count followed by their elements.
 *
 * @param <T> the value type
 */
@ThreadSafe
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    @Override
    public final T read(InputStream in) throws IOException {
        try {
            return readUnchecked(in);
        }
        catch (RuntimeException e) {
            throw new IOException("Invalid serialised form: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a value; runtime exceptions need not be caught.
     *
     * @param in the stream
     * @return the value
     * @throws IOException if the stream fails
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    /**
     * Writes the size of a collection, then each element in iteration order.
     */
    protected static <E> void writeCollection(OutputStream out, Serialiser<E> serialiser, Collection<? extends E> values)
        throws IOException {
        EncodedDataCodec.writeInt32(out, values.size());
        for (E value : values) {
            serialiser.write(out, value);
        }
    }

    /**
     * Reads a collection that {@link #writeCollection} wrote.
     *
     * @param factory makes an empty collection, given its size
     */
    protected static <E, C extends Collection<E>> C readCollection(
        InputStream in, IntFunction<C> factory, Serialiser<E> serialiser) throws IOException {
        final int size = EncodedDataCodec.readInt32(in);
        if (size < 0) {
            throw new IOException("Invalid collection size " + size);
        }
        final C result = factory.apply(size);
        for (int i = 0; i < size; i++) {
            result.add(serialiser.read(in));
        }
        return result;
    }

    /**
     * Reads a collection that {@link #writeCollection} wrote into a list.
     */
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
        return length < 0 ? null : EncodedDataCodec.readFully(in, length);
    }
}
