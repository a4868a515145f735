/*
 * Writes a value as two strings, taken by two getter functions, and rebuilds it by passing both
 * strings to a factory. Subclasses only supply the three functions; write and read are final, so
 * every pair format is the same.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a value made of two strings, written in order.
 *
 * @param <T> the value type
 */
@Immutable
abstract class StringPairSerialiser<T> extends AbstractSerialiser<T> {
    private final Function<T, String> theFirst;
    private final Function<T, String> theSecond;
    private final BiFunction<String, String, T> theFactory;

    /**
     * The factory must take its arguments in the same order as the getters: the first string
     * returned by the first getter, the second by the second.
     */
    StringPairSerialiser(Function<T, String> first, Function<T, String> second, BiFunction<String, String, T> factory) {
        theFirst = first;
        theSecond = second;
        theFactory = factory;
    }

    @Override
    public final void write(OutputStream out, T value) throws IOException {
        EncodedDataCodec.writeString(out, theFirst.apply(value));
        EncodedDataCodec.writeString(out, theSecond.apply(value));
    }

    @Override
    protected final T readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the first string read is the one the first
        // getter wrote.
        return theFactory.apply(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
