package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a gateway client: its type, then its id.
 */
@Immutable
public final class GatewayClientPersistenceSerialiser extends AbstractSerialiser<GatewayClientKey> {

    @Override
    public void write(OutputStream out, GatewayClientKey value) throws IOException {
        EncodedDataCodec.writeString(out, value.getType());
        EncodedDataCodec.writeString(out, value.getId());
    }

    @Override
    protected GatewayClientKey readUnchecked(InputStream in) throws IOException {
        return new GatewayClientKey(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
