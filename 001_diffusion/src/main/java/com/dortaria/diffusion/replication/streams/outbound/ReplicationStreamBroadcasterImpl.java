package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerStateImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.repackaged.picocontainer.Startable;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;

import java.io.Serializable;
import java.util.HashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Passes the additions, values and removals of the topics that this server replicates, as the
 * multiplexer reports them, to the other members, in order, through the replication topic.
 */
@ThreadSafe
public final class ReplicationStreamBroadcasterImpl implements ServerMultiplexerStateImpl.Replicas, Startable {
    /** The Hazelcast topic that carries the changes of replicated topics. */
    public static final String REPLICATION_TOPIC = "df.hz.replication";

    private final ITopic<TopicChange> theStream;
    private final String theMember;
    private final ServerMultiplexerStateImpl theMultiplexer;

    /**
     * @param hazelcast the local member
     * @param multiplexers the multiplexers of the server
     */
    public ReplicationStreamBroadcasterImpl(HazelcastInstance hazelcast, MultiplexerManagerImpl multiplexers) {
        theStream = hazelcast.getTopic(REPLICATION_TOPIC);
        theMember = hazelcast.getCluster().getLocalMember().getUuid().toString();
        theMultiplexer = multiplexers.getMultiplexer();
    }

    @Override
    public void start() {
        theMultiplexer.setReplicas(this);
    }

    @Override
    public void stop() {
        theMultiplexer.setReplicas(null);
    }

    @Override
    public void replicate(UniversalTopic topic, IBytes value) {
        theStream.publish(new TopicChange(theMember, topic.getPath(), topic.getTopicType(),
            new HashMap<>(topic.getTopicSpecification().getProperties()), value == null ? null : value.toByteArray(),
            false));
    }

    @Override
    public void remove(Topic topic) {
        theStream.publish(new TopicChange(theMember, topic.getPath(), topic.getTopicType(), null, null, true));
    }

    /**
     * A change of a replicated topic.
     *
     * @param member the UUID of the member that made it
     * @param path the topic's path
     * @param type the topic's type
     * @param properties the properties of the topic's specification
     * @param value the topic's value, if any
     * @param removed whether the topic is removed
     */
    public record TopicChange(String member, String path, TopicType type, HashMap<String, String> properties,
        byte[] value, boolean removed) implements Serializable {
    }
}
