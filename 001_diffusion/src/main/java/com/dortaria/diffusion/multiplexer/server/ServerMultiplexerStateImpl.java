package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The multiplexer of a server. It holds the topics with their latest values, and subscribes each session's client
 * to the topics that its selections select and that the session may read. In a cluster it passes the additions,
 * values and removals of the replicated topics that this server owns (CLUSTER or APPLICATION) to the replicas.
 */
@ThreadSafe
public final class ServerMultiplexerStateImpl implements ServerMultiplexerState {
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final Authorisation authorisation;
    /** The path of each topic, with its latest value (null for none). */
    @GuardedBy("this")
    private final Map<String, LoadMessageFactory> topics = new HashMap<>();
    /** The paths each client is subscribed to. */
    @GuardedBy("this")
    private final Map<MultiplexerClient, Set<String>> subscriptions = new HashMap<>();

    /** Where the changes of the topics this server replicates go; null for a server that replicates none. */
    private volatile Replicas replicas;

    /** Takes the changes of replicated topics to the other members. */
    public interface Replicas {
        /** The topic is added or has the value, with its specification. */
        void replicate(UniversalTopic topic, IBytes value);

        /** The topic is removed. */
        void remove(Topic topic);
    }

    ServerMultiplexerStateImpl(Authorisation authorisation) {
        this.authorisation = authorisation;
    }

    /** @param replicas takes the changes of the topics this server replicates to the other members */
    public void setReplicas(Replicas replicas) {
        this.replicas = replicas;
    }

    /** @return where the changes of the topic go, or null if this server does not replicate it */
    private Replicas replicasOf(Topic topic) {
        final TopicState state = topic.getTopicState();
        return topic instanceof UniversalTopic && ((UniversalTopic) topic).isReplicated()
            && (state == TopicState.APPLICATION || state == TopicState.CLUSTER) ? replicas : null;
    }

    private void replicate(UniversalTopic topic, LoadMessageFactory value) {
        final Replicas to = replicasOf(topic);
        if (to != null) {
            to.replicate(topic, value == null ? null : value.create(null).getValue());
        }
    }

    /** Subscribes the client to the topics it now selects, with their values, and unsubscribes it from the others. */
    public synchronized void evaluateSubscriptions(MultiplexerClient client) {
        final Set<String> subscribed = subscriptions.computeIfAbsent(client, k -> new HashSet<>());
        for (String path : new ArrayList<>(subscribed)) {
            if (!isSelected(client, path)) {
                subscribed.remove(path);
                client.sendMessage(new TopicMessage(TopicMessage.Type.UNSUBSCRIPTION, path, null));
            }
        }
        topics.forEach((path, value) -> {
            if (!subscribed.contains(path) && isSelected(client, path)) {
                subscribe(client, subscribed, path, value);
            }
        });
    }

    /** Forgets the client of a closed session. */
    public synchronized void remove(MultiplexerClient client) {
        subscriptions.remove(client);
    }

    private boolean isSelected(MultiplexerClient client, String path) {
        return client.selects(path) && authorisation.hasPathAccess(client.getSession(), READ_TOPIC, path);
    }

    private static void subscribe(MultiplexerClient client, Set<String> subscribed, String path,
        LoadMessageFactory value) {
        subscribed.add(path);
        client.sendMessage(new TopicMessage(TopicMessage.Type.SUBSCRIPTION, path,
            value == null ? null : value.create(client.getProtocol())));
    }

    @GuardedBy("this")
    private List<Map.Entry<MultiplexerClient, Set<String>>> clients() {
        return new ArrayList<>(subscriptions.entrySet());
    }

    private synchronized void add(Topic topic, LoadMessageFactory value) {
        final String path = topic.getPath();
        topics.put(path, value);
        clients().forEach(e -> {
            if (isSelected(e.getKey(), path)) {
                subscribe(e.getKey(), e.getValue(), path, value);
            }
        });
    }

    private synchronized void send(Topic topic, LoadMessageFactory value, TopicMessage.Type type) {
        final String path = topic.getPath();
        clients().forEach(e -> {
            if (e.getValue().contains(path)) {
                e.getKey().sendMessage(new TopicMessage(type, path, value.create(e.getKey().getProtocol())));
            }
        });
    }

    private synchronized void retain(Topic topic, LoadMessageFactory value) {
        topics.replace(topic.getPath(), value);
    }

    @Override
    public void addTopic(UniversalTopic topic, TopicMetrics metrics, List<String> parents, Replicate replicate) {
        add(topic, null);
        replicate(topic, null);
    }

    @Override
    public void addTopic(UniversalTopic topic, TopicMetrics metrics, List<String> parents, Replicate replicate,
        LoadMessageFactory value) {
        add(topic, value);
        replicate(topic, value);
    }

    @Override
    public void addReferenceTopic(ReferenceTopic topic, SourceTopic source, TopicMetrics metrics,
        List<String> parents) {
        final IBytes value = topic.getRetainedBinaryValue();
        add(topic, value == null ? null : protocol -> new TopicLoadMessage(protocol, value));
    }

    @Override
    public void addDerivedTopic(DerivedReferenceTopic topic, TopicRemovalMonitor monitor, TopicMetrics metrics,
        List<String> parents, LoadMessageFactory value) {
        add(topic, value);
    }

    @Override
    public void enableReplication(UniversalTopic topic) {
        republishValueToReplicas(topic);
    }

    @Override
    public void disableReplication(UniversalTopic topic) {
        // The new owner replicates it.
    }

    @Override
    public synchronized void removeTopic(Topic topic, List<String> parents) {
        final Replicas to = replicasOf(topic);
        if (to != null) {
            to.remove(topic);
        }
        final String path = topic.getPath();
        topics.remove(path);
        clients().forEach(e -> {
            if (e.getValue().remove(path)) {
                e.getKey().sendMessage(new TopicMessage(TopicMessage.Type.UNSUBSCRIPTION, path, null));
            }
        });
    }

    @Override
    public void evaluateSessionPathSelections(int topicId, String path) {
        // Sessions are subscribed to topic paths only, not to session tree paths.
    }

    @Override
    public synchronized void assertTopicStateIsConsistent() {
        subscriptions.values().forEach(subscribed -> {
            if (!topics.keySet().containsAll(subscribed)) {
                throw new IllegalStateException("Subscribed to a topic that is not held: " + subscribed);
            }
        });
    }

    @Override
    public void publishValue(UniversalTopic topic, LoadMessageFactory value) {
        retain(topic, value);
        send(topic, value, TopicMessage.Type.VALUE);
        replicate(topic, value);
    }

    @Override
    public void publishValueToReplicas(UniversalTopic topic, LoadMessageFactory value) {
        replicate(topic, value);
    }

    @Override
    public void publishValueStateless(UniversalTopic topic, IBytes value) {
        send(topic, protocol -> new TopicLoadMessage(protocol, value), TopicMessage.Type.VALUE);
    }

    @Override
    public void publishValueRemoveValue(UniversalTopic topic, IBytes value) {
        retain(topic, null);
        send(topic, protocol -> new TopicLoadMessage(protocol, value), TopicMessage.Type.VALUE);
    }

    @Override
    public void republishValueToReplicas(UniversalTopic topic) {
        final LoadMessageFactory value;
        synchronized (this) {
            value = topics.get(topic.getPath());
        }
        replicate(topic, value);
    }

    @Override
    public void publishDelta(UniversalTopic topic, LoadMessageFactory value, IBytes delta) {
        retain(topic, value);
        send(topic, value, TopicMessage.Type.DELTA);
        replicate(topic, value);
    }

    @Override
    public void publishDeltaToSubscribersValueToReplicas(UniversalTopic topic, LoadMessageFactory value,
        IBytes delta) {
        publishDelta(topic, value, delta);
    }
}
