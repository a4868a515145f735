package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceTopic;

import java.util.List;

/**
 * What a multiplexer knows of the topics, and how it sends their changes to its sessions. Its
 * methods run on the multiplexer's own thread.
 */
public interface ServerMultiplexerState {

    /** A topic was added; {@code parents} are the paths up to the closest topic parent. */
    void addTopic(UniversalTopic topic, TopicMetrics metrics, List<String> parents, Replicate replicate);

    /** A topic was added with its value. */
    void addTopic(UniversalTopic topic, TopicMetrics metrics, List<String> parents, Replicate replicate,
        LoadMessageFactory value);

    /** A reference topic was added, with the value it holds. */
    void addReferenceTopic(ReferenceTopic topic, SourceTopic source, TopicMetrics metrics, List<String> parents);

    /** A derived reference topic was added. */
    void addDerivedTopic(DerivedReferenceTopic topic, TopicRemovalMonitor monitor, TopicMetrics metrics,
        List<String> parents, LoadMessageFactory value);

    /** The topic is now replicated from this server. */
    void enableReplication(UniversalTopic topic);

    /** The topic is no longer replicated from this server. */
    void disableReplication(UniversalTopic topic);

    /** A topic was removed. */
    void removeTopic(Topic topic, List<String> parents);

    /** Session path selections must be evaluated again for the node. */
    void evaluateSessionPathSelections(int topicId, String path);

    /** @throws IllegalStateException if what the multiplexer holds is inconsistent */
    void assertTopicStateIsConsistent();

    /** Publishes a value to subscribers and replicas. */
    void publishValue(UniversalTopic topic, LoadMessageFactory value);

    /** Publishes a value to replicas. */
    void publishValueToReplicas(UniversalTopic topic, LoadMessageFactory value);

    /** Publishes a value of a topic that does not retain it. */
    void publishValueStateless(UniversalTopic topic, IBytes value);

    /** Publishes the removal of a topic's value. */
    void publishValueRemoveValue(UniversalTopic topic, IBytes value);

    /** Publishes the topic's current value to replicas again. */
    void republishValueToReplicas(UniversalTopic topic);

    /** Publishes a delta to subscribers and replicas. */
    void publishDelta(UniversalTopic topic, LoadMessageFactory value, IBytes delta);

    /** Publishes a delta to subscribers and the value to replicas. */
    void publishDeltaToSubscribersValueToReplicas(UniversalTopic topic, LoadMessageFactory value, IBytes delta);
}
