package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The answer to adding a topic and creating an update stream for it.
 */
@Immutable
public final class UpdateStreamAddTopicResponse implements Serializable {

    private final TopicCreationResult result;
    private final UpdateStreamId streamId;

    /**
     * Constructor. Whether the topic retains its value and is conflated are not kept: no caller asks.
     */
    public UpdateStreamAddTopicResponse(
        TopicCreationResult result, UpdateStreamId streamId, boolean retainsValue, boolean conflated) {
        this.result = result;
        this.streamId = streamId;
    }

    /** @return whether the topic was created */
    public TopicCreationResult getResult() {
        return result;
    }

    /** @return the update stream */
    public UpdateStreamId getStreamId() {
        return streamId;
    }
}
