package com.dortaria.diffusion.persistence.replication.logging;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Records topic changes so that they can be recovered. Each asynchronous method runs its
 * after-action once the change is recorded, in the order the changes were made, and returns a
 * stage that completes then.
 */
public interface RecoveryLogger {

    /** Records the add of a topic without a value. */
    void addTopic(OperationType operation, UniversalTopic topic);

    /** Records the add of a topic with its initial value, which may be null. */
    CompletionStage<?> addTopicAsync(OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction);

    /** Records a change of the topic's state from the old state. */
    void addMappingRecord(OperationType operation, TopicState oldState, UniversalTopic topic);

    /** Records a change of the topic's state from the old state. */
    CompletionStage<?> addMappingRecord(
        OperationType operation, TopicState oldState, UniversalTopic topic, Runnable afterAction);

    /** Records the removal of topics that are not replicated. */
    void removeNonReplicatedTopics(OperationType operation, List<Topic> topics);

    /** Records the removal of a topic. */
    CompletionStage<?> removeTopicAsync(OperationType operation, Topic topic, Runnable afterAction);

    /** Records the removal of topics. */
    CompletionStage<?> removeTopicsAsync(OperationType operation, List<Topic> topics, Runnable afterAction);

    /** Records a new value. */
    void updateValue(OperationType operation, UniversalTopic topic, IBytes value) throws NotPartitionOwnerException;

    /** Records a delta. */
    void updateDelta(OperationType operation, UniversalTopic topic, IBytes delta) throws NotPartitionOwnerException;

    /** Records a new value. */
    CompletionStage<?> updateValueAsync(OperationType operation, UniversalTopic topic, IBytes value, Runnable afterAction);

    /** Records a delta. */
    CompletionStage<?> updateDeltaAsync(OperationType operation, UniversalTopic topic, IBytes delta, Runnable afterAction);

    /** Runs the action in order with the after-actions of the topic's recorded changes. */
    CompletionStage<?> executeInAfterActionOrderAsync(OperationType operation, UniversalTopic topic, Runnable action);
}
