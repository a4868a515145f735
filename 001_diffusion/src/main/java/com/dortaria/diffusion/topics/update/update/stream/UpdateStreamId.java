package com.dortaria.diffusion.topics.update.update.stream;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Identifies an update stream: the topic, and the instance of the stream on it. A replicated
 * topic's stream also names the cluster partition and its generation.
 */
@Immutable
public final class UpdateStreamId implements Serializable {

    private final int topicId;
    private final int instanceId;
    private final int partition;
    private final int generation;

    /**
     * A stream of a topic that is not replicated.
     */
    public UpdateStreamId(int topicId, int instanceId) {
        this(topicId, instanceId, -1, -1);
    }

    /**
     * A stream of a replicated topic.
     */
    public UpdateStreamId(int topicId, int instanceId, int partition, int generation) {
        this.topicId = topicId;
        this.instanceId = instanceId;
        this.partition = partition;
        this.generation = generation;
    }

    /** @return the topic id */
    public int getTopicId() {
        return topicId;
    }

    /** @return the instance id */
    public int getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return "UpdateStreamId[" + topicId + "," + instanceId + "," + partition + "," + generation + "]";
    }
}
