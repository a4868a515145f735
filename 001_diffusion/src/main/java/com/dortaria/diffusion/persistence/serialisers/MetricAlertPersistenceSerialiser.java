package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.metrics.alerts.MetricAlert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a {@link MetricAlert}: its name, then its specification.
 */
@Immutable
public final class MetricAlertPersistenceSerialiser extends AbstractSerialiser<MetricAlert> {

    @Override
    public void write(OutputStream out, MetricAlert value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }

    @Override
    protected MetricAlert readUnchecked(InputStream in) throws IOException {
        return new MetricAlert(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
