package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.topics.Topic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Logs each topic to the persistence file as a record of its path whose value holds the topic's
 * type name, its properties (a count, then each name and value) and whether it has a value, then
 * the value; a removal is a record without a value.
 */
@Immutable
public final class FileLoggerImpl implements FileLogger {

    private final PersistenceFileStoreImpl store;

    /** @param store the persistence file */
    public FileLoggerImpl(PersistenceFileStoreImpl store) {
        this.store = store;
    }

    @Override
    public void logTopic(Topic topic, IBytes value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            EncodedDataCodec.writeString(out, topic.getTopicType().name());
            final Map<String, String> properties = topic.getTopicSpecification().getProperties();
            EncodedDataCodec.writeInt32(out, properties.size());
            for (Map.Entry<String, String> property : properties.entrySet()) {
                EncodedDataCodec.writeString(out, property.getKey());
                EncodedDataCodec.writeString(out, property.getValue());
            }
            EncodedDataCodec.writeBoolean(out, value != null);
            if (value != null) {
                out.write(value.toByteArray());
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        store.append(new PersistenceRecord(topic.getPath(), out.toByteArray()));
    }

    @Override
    public void logRemoval(String path) {
        store.append(new PersistenceRecord(path, null));
    }
}
