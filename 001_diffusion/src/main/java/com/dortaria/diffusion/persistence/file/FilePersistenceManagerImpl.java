package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.repackaged.picocontainer.Startable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Recovers the topics of the persistence file, as {@link FileLoggerImpl} logged them, when the
 * server starts: each is added with its value (a time series with its latest event's value) by
 * {@link OperationType#FILE_RECOVERY}, then the topic services are told that recovery is
 * complete. A topic that cannot be recovered is logged and left out.
 */
@Immutable
public final class FilePersistenceManagerImpl implements Startable {

    private static final I18nLogger LOG = I18nLogger.getLogger(FilePersistenceManagerImpl.class);

    private final PersistenceFileStoreImpl store;
    private final TopicServices topics;

    /**
     * @param store the persistence file
     * @param topics the topic services
     */
    public FilePersistenceManagerImpl(PersistenceFileStoreImpl store, TopicServices topics) {
        this.store = store;
        this.topics = topics;
    }

    @Override
    public void start() {
        for (PersistenceRecord record : store.getRecoveredRecords()) {
            try {
                final InputStream in = new ByteArrayInputStream(record.getValue());
                final TopicType type = TopicType.valueOf(EncodedDataCodec.readString(in));
                final Map<String, String> properties = new HashMap<>();
                for (int i = EncodedDataCodec.readInt32(in); i > 0; i--) {
                    properties.put(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
                }
                final IBytes logged = EncodedDataCodec.readBoolean(in) ? IBytes.toIBytes(in.readAllBytes()) : null;
                // A time series is logged with its latest event, whose value alone starts the recovered topic.
                final IBytes value = logged == null || type != TopicType.TIME_SERIES ? logged :
                    TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(logged).value();
                topics.addTopicAsync(record.getPath(), OperationType.FILE_RECOVERY,
                    topics.newInternalTopicSpecification(type, properties), Unconstrained.get(), value)
                    .toCompletableFuture().join();
            }
            catch (IOException | RuntimeException e) {
                LOG.error("DIFFUSION_TOPIC_RECOVERY_FAILED", record.getPath(), e);
            }
        }
        topics.onFileRecoveryComplete();
    }

    @Override
    public void stop() {
        // nothing to stop
    }
}
