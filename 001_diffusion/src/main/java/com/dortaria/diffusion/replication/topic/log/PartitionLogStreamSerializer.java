/*
 * Bridges a PartitionLogSerialiser, which works on plain streams, to Hazelcast: write renders the
 * log into an in-memory buffer and sends it as a single length-prefixed byte array, and read takes
 * that array back and hands the serialiser a stream over it.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The Hazelcast serializer of {@link PartitionLog}s, type id 1: the form that a
 * {@link PartitionLogSerialiser} writes, as one byte array.
 */
@Immutable
public final class PartitionLogStreamSerializer implements StreamSerializer<PartitionLog> {

    private final PartitionLogSerialiser theSerialiser;

    /**
     * @param serialiser the serialiser
     */
    public PartitionLogStreamSerializer(PartitionLogSerialiser serialiser) {
        theSerialiser = serialiser;
    }

    @Override
    public void write(ObjectDataOutput out, PartitionLog log) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        theSerialiser.write(bytes, log);
        out.writeByteArray(bytes.toByteArray());
    }

    @Override
    public PartitionLog read(ObjectDataInput in) throws IOException {
        // Reading the whole array first means the serialiser sees exactly the bytes that write
        // produced and nothing that follows them.
        return theSerialiser.read(new ByteArrayInputStream(in.readByteArray()));
    }

    @Override
    public int getTypeId() {
        // Hazelcast requires this id to be unique among its registered serializers and the same on
        // every member.
        return 1;
    }
}
