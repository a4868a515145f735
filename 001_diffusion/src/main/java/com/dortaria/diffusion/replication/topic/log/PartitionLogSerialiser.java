/*
 * Converts a PartitionLog to and from a byte stream: three 32-bit ints (partition id, generation,
 * update count), the file-recovery flag, the compacted records, then the serialised objects.
 * Reading rebuilds the log through its loading constructor, which replays the records into a fresh
 * compacter from the factory. The compacter factory and failure handler are never written; this
 * serialiser supplies them to every log it reads.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionLog}
 *
 */
@Immutable
public final class PartitionLogSerialiser extends AbstractSerialiser<PartitionLog> {
    private final Serialiser<PersistenceRecord> recordSerialiser;
    private final PersistenceCompacterFactory compacterFactory;
    /**
     * Given to each deserialised log; if loading its records into the compacter fails, the log
     * passes them to this handler.
     */
    private final CompactionFailureHandler handler;
    private final Serialiser<SerialisedObject> serialisedObjectSerialiser;

    /**
     * Constructor.
     *
     * @param recordSerialiser serialiser between input stream and persistence records,
     *        must be non-null
     * @param compacterFactory compacter factory, must be non-null
     * @param handler fail handler, must be non-null
     * @param serialiser serialiser for serialised objects, must be non-null
     */
    public PartitionLogSerialiser(
        PersistenceRecordSerialiser recordSerialiser,
        PersistenceCompacterFactory compacterFactory,
        CompactionFailureHandler handler,
        SerialisedObjectSerialiser serialiser) {
        this.recordSerialiser = recordSerialiser;
        this.compacterFactory = compacterFactory;
        this.handler = handler;
        this.serialisedObjectSerialiser = serialiser;
    }

    @Override
    public void write(OutputStream out, PartitionLog value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getPartitionId());
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeInt32(out, value.getUpdate());
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
        // Only the compacted records are written, not the compacter itself, so the reader must
        // load them into a new compacter to restore its state.
        writeCollection(out, recordSerialiser, value.getRecords());
        writeCollection(out, serialisedObjectSerialiser, value.getSerialisedObjects().getAll());
    }

    /**
     * Fields must be read in exactly the order write emits them; a change to one method needs the
     * same change to the other, or later values are read from the wrong bytes.
     */
    @Override
    protected PartitionLog readUnchecked(InputStream in) throws IOException {
        int partitionId = EncodedDataCodec.readInt32(in);
        int generation = EncodedDataCodec.readInt32(in);
        int update = EncodedDataCodec.readInt32(in);
        boolean isFileRecoveryComplete = EncodedDataCodec.readBoolean(in);
        ArrayList<PersistenceRecord> records = readCollection(in, ArrayList::new, recordSerialiser);
        List<SerialisedObject> serialisedObjects = readList(in, serialisedObjectSerialiser);

        // This constructor calls load on a new compacter with the records; a PersistenceException
        // or runtime failure there is reported to the handler rather than thrown from this read.
        return new PartitionLog(
            partitionId,
            generation,
            update,
            isFileRecoveryComplete,
            records,
            serialisedObjects,
            compacterFactory,
            handler);
    }
}
