package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a topic metric collector: its name, then its topic selector.
 */
@Immutable
public final class TopicMetricCollectorPersistenceSerialiser extends AbstractSerialiser<Metrics.TopicMetricCollector> {

    @Override
    public void write(OutputStream out, Metrics.TopicMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getTopicSelector());
    }

    @Override
    protected Metrics.TopicMetricCollector readUnchecked(InputStream in) throws IOException {
        return new TopicMetricCollectorImpl(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
