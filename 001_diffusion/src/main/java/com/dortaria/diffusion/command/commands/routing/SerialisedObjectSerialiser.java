/*
 * Writes a SerialisedObject as its key's name then its bytes, and reads both back in that order.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link SerialisedObject}s: the key's name in UTF-8, then the bytes.
 */
@Immutable
public final class SerialisedObjectSerialiser extends AbstractSerialiser<SerialisedObject> {

    @Override
    public void write(OutputStream out, SerialisedObject object) throws IOException {
        // The name goes first; the read side relies on this order.
        EncodedDataCodec.writeString(out, object.getKey().getName());
        writeBytes(out, object.getBytes());
    }

    @Override
    protected SerialisedObject readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the name is read before the bytes, matching
        // write.
        return new SerialisedObject(new SerialisedKey(EncodedDataCodec.readString(in)), readBytes(in));
    }
}
