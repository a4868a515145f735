package com.dortaria.diffusion.command.serialisers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.jcip.annotations.Immutable;

/**
 * The serialisers of all command types: a request or response body is written as a JDK object stream
 * of its own, and read back only if it holds nothing but the server's own types, {@code java.lang},
 * {@code java.util} and arrays of them.
 */
@Immutable
public final class AllSerialisers {
    private static final ObjectInputFilter FILTER =
        ObjectInputFilter.Config.createFilter("maxdepth=64;com.dortaria.**;java.lang.*;java.util.*;!*");

    /** @return the body as bytes */
    public byte[] write(Object body) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(body);
        }
        return bytes.toByteArray();
    }

    /** @return the body that the bytes hold */
    public Object read(byte[] bytes, int offset, int length) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, length))) {
            in.setObjectInputFilter(FILTER);
            return in.readObject();
        }
        catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
