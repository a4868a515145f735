package com.dortaria.diffusion.command.commands.topics;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request to set the value of an update stream's topic, or apply a delta to it.
 */
@Immutable
public final class StreamUpdateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UpdateStreamId streamId;
    private final IBytes value;

    /** Constructor. */
    public StreamUpdateRequest(UpdateStreamId streamId, IBytes value) {
        this.streamId = streamId;
        this.value = value;
    }

    /** @return the update stream */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    /** @return the value or the binary delta */
    public IBytes getValue() {
        return value;
    }
}
