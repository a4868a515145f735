/*
 * Listens on the cluster-wide topic that ReplicationStreamBroadcasterImpl publishes to, and turns
 * each TopicChange from another member into an asynchronous removal, addition or value update on
 * this server's topic tree. Listening runs only between start and stop, and stop removes the
 * registration that start stored. A failed change is logged as a warning rather than thrown, so
 * one bad message does not stop later ones from being handled.
 */
package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcasterImpl;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcasterImpl.TopicChange;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.repackaged.picocontainer.Startable;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * Applies the changes of topics that other members replicate to this server's replicas, as
 * {@link OperationType#REPLICA} operations, in the order each member made them: adds a replica, sets
 * its value or removes it. A topic of another state at the path is left alone.
 */
@ThreadSafe
public final class ReplicationStreamRoutingImpl implements MessageListener<TopicChange>, Startable {
    private static final I18nLogger LOG = I18nLogger.getLogger(ReplicationStreamRoutingImpl.class);

    private final ITopic<TopicChange> theStream;
    private final String theMember;
    private final TopicServices theTopics;
    private final TopicTree theTree;
    /**
     * Volatile so that stop, which may run on another thread, sees the registration id that start
     * stored.
     */
    private volatile UUID theRegistration;

    /**
     * @param hazelcast the local member
     * @param topics the topic services
     * @param tree the topics of this server
     */
    public ReplicationStreamRoutingImpl(HazelcastInstance hazelcast, TopicServices topics, TopicTree tree) {
        theStream = hazelcast.getTopic(ReplicationStreamBroadcasterImpl.REPLICATION_TOPIC);
        // Kept as a string to compare with TopicChange.member, because the topic also delivers
        // this member's own broadcasts back to its listener.
        theMember = hazelcast.getCluster().getLocalMember().getUuid().toString();
        theTopics = topics;
        theTree = tree;
    }

    @Override
    public void start() {
        theRegistration = theStream.addMessageListener(this);
    }

    @Override
    public void stop() {
        theStream.removeMessageListener(theRegistration);
    }

    @Override
    public void onMessage(Message<TopicChange> message) {
        final TopicChange change = message.getMessageObject();
        // A change this member published describes one of its own topics, so applying it here
        // again would be redundant.
        if (theMember.equals(change.member())) {
            return;
        }
        final Topic topic = theTree.findTopic(change.path());
        // Only topics in a replica state may be removed or updated from the stream; a topic this
        // server owns at the same path is never touched.
        final boolean replica = topic != null &&
            (topic.getTopicState() == TopicState.REPLICA || topic.getTopicState() == TopicState.REPLICA_UPDATED);
        // A change may carry no value, for example a removal or a topic added without one, so null
        // is kept as null rather than wrapped.
        final IBytes value = change.value() == null ? null : IBytes.toIBytes(change.value());
        final CompletionStage<?> applied;
        if (change.removed()) {
            // Null marks that nothing was started: the path holds no topic, or holds a topic that
            // is not a replica.
            applied = replica ? theTopics.removeTopicAsync(topic, OperationType.REPLICA) : null;
        }
        else if (topic == null) {
            // With no topic at the path, the replica is created from the sent type and properties,
            // with the sent value or none.
            applied = theTopics.addTopicAsync(change.path(), OperationType.REPLICA,
                theTopics.newInternalTopicSpecification(change.type(), change.properties()), Unconstrained.get(),
                value);
        }
        else {
            // A topic that is not a replica, or a change without a value, falls through to an
            // already completed stage, so nothing changes.
            applied = replica && value != null ? ((UniversalTopic) topic).updateAsync(OperationType.REPLICA, value) :
                CompletableFuture.completedFuture(null);
        }
        // Only the removal branch can give null here.
        if (applied != null) {
            applied.whenComplete((result, failure) -> {
                if (failure != null) {
                    LOG.warn("REPLICA_CHANGE_FAILED", change.path(), failure);
                }
            });
        }
    }
}
