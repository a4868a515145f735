package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link PersistenceRecord}s: the path in UTF-8, then the value.
 */
@Immutable
public final class PersistenceRecordSerialiser extends AbstractSerialiser<PersistenceRecord> {

    @Override
    public void write(OutputStream out, PersistenceRecord record) throws IOException {
        writeBytes(out, record.getPath().getBytes(StandardCharsets.UTF_8));
        writeBytes(out, record.getValue());
    }

    @Override
    protected PersistenceRecord readUnchecked(InputStream in) throws IOException {
        return new PersistenceRecord(new String(readBytes(in), StandardCharsets.UTF_8), readBytes(in));
    }
}
