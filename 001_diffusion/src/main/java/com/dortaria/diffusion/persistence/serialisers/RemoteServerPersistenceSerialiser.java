/*
 * Writes a remote server as its name, its type's ordinal, its URL, principal, password and retry
 * delay, and reads those six fields back into a RemoteServerDefinition.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a remote server: its name, its type's ordinal, its URL, principal, password and retry delay.
 */
@Immutable
public final class RemoteServerPersistenceSerialiser extends AbstractSerialiser<RemoteServers.RemoteServer> {
    /**
     * values() returns a new array on each call, so the constants are fetched once and indexed by
     * the stored ordinal.
     */
    private static final RemoteServers.RemoteServer.Type[] TYPES = RemoteServers.RemoteServer.Type.values();

    @Override
    public void write(OutputStream out, RemoteServers.RemoteServer value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        // Because the type is stored by ordinal, inserting or reordering Type constants would map
        // existing entries to the wrong type, and an ordinal past the end makes the read throw
        // ArrayIndexOutOfBoundsException.
        EncodedDataCodec.writeInt32(out, value.getType().ordinal());
        EncodedDataCodec.writeString(out, value.getUrl());
        EncodedDataCodec.writeString(out, value.getPrincipal());
        // The password is reachable only through RemoteServerDefinition, so every value written
        // must be one; any other implementation throws ClassCastException here.
        EncodedDataCodec.writeString(out, ((RemoteServerDefinition) value).getPassword());
        EncodedDataCodec.writeInt64(out, value.getRetryDelay());
    }

    @Override
    protected RemoteServers.RemoteServer readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the six fields are read in
        // exactly the order write emitted them.
        return new RemoteServerDefinition(
            EncodedDataCodec.readString(in), TYPES[EncodedDataCodec.readInt32(in)], EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in), EncodedDataCodec.readString(in), EncodedDataCodec.readInt64(in));
    }
}
