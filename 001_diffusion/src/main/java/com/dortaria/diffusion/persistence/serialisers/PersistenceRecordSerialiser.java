/*
 * Converts a PersistenceRecord to three byte fields and back: the path, the value and the type
 * name. The persistence file is these records laid end to end, and they are read back in the same
 * field order.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link PersistenceRecord}s: the path in UTF-8, the value, then the topic type's name, if known.
 */
@Immutable
public final class PersistenceRecordSerialiser extends AbstractSerialiser<PersistenceRecord> {

    @Override
    public void write(OutputStream out, PersistenceRecord record) throws IOException {
        // The path is encoded as explicit UTF-8 bytes, so the file reads the same whatever the
        // platform's default charset is.
        writeBytes(out, record.getPath().getBytes(StandardCharsets.UTF_8));
        // A removal's value is null and is passed to writeBytes as it is, keeping the record a
        // removal.
        writeBytes(out, record.getValue());
        // The type is stored by enum name, not ordinal, so reordering TopicType keeps old files
        // readable; a renamed constant would make valueOf throw IllegalArgumentException on read.
        writeBytes(out, record.getType() == null ? null : record.getType().name().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected PersistenceRecord readUnchecked(InputStream in) throws IOException {
        final String path = new String(readBytes(in), StandardCharsets.UTF_8);
        final byte[] value = readBytes(in);
        // A null type field marks a record written without a known type, and it becomes a null
        // type again.
        final byte[] type = readBytes(in);
        return new PersistenceRecord(path, value,
            type == null ? null : TopicType.valueOf(new String(type, StandardCharsets.UTF_8)));
    }
}
