package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a session metric collector: its name, then its session filter.
 */
@Immutable
public final class SessionMetricCollectorPersistenceSerialiser extends AbstractSerialiser<Metrics.SessionMetricCollector> {

    @Override
    public void write(OutputStream out, Metrics.SessionMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSessionFilter());
    }

    @Override
    protected Metrics.SessionMetricCollector readUnchecked(InputStream in) throws IOException {
        return new SessionMetricCollectorImpl(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
