package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link SerialisedObject}s: the key's name in UTF-8, then the bytes.
 */
@Immutable
public final class SerialisedObjectSerialiser extends AbstractSerialiser<SerialisedObject> {

    @Override
    public void write(OutputStream out, SerialisedObject object) throws IOException {
        writeBytes(out, object.getKey().getName().getBytes(StandardCharsets.UTF_8));
        writeBytes(out, object.getBytes());
    }

    @Override
    protected SerialisedObject readUnchecked(InputStream in) throws IOException {
        return new SerialisedObject(new SerialisedKey(new String(readBytes(in), StandardCharsets.UTF_8)), readBytes(in));
    }
}
