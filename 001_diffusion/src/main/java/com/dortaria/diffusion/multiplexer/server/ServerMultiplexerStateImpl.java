package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingTree;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The multiplexer of a server. It holds the topics with their latest values, and subscribes each session's client
 * to the topics that its selections select and that the session may read. At a session tree path a session is
 * subscribed to the topic that the branch mappings give for its properties. In a cluster it passes the additions,
 * values and removals of the replicated topics that this server owns (CLUSTER or APPLICATION) to the replicas.
 */
@ThreadSafe
public final class ServerMultiplexerStateImpl implements ServerMultiplexerState {
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final Authorisation authorisation;
    /** The branch mappings of the session tree paths; null on a server without session trees. */
    private final BranchMappingTree branchMappings;
    /** The path of each topic, with its latest value (null for none). */
    @GuardedBy("this")
    private final Map<String, LoadMessageFactory> topics = new HashMap<>();
    /** The session tree paths that map to a topic. */
    @GuardedBy("this")
    private final Set<String> sessionPaths = new HashSet<>();
    /** For each client, the path of the topic it sees at each path it is subscribed to. */
    @GuardedBy("this")
    private final Map<MultiplexerClient, Map<String, String>> subscriptions = new HashMap<>();

    /** Where the changes of the topics this server replicates go; null for a server that replicates none. */
    private volatile Replicas replicas;

    /** Takes the changes of replicated topics to the other members. */
    public interface Replicas {
        /** The topic is added or has the value, with its specification. */
        void replicate(UniversalTopic topic, IBytes value);

        /** The topic is removed. */
        void remove(Topic topic);
    }

    ServerMultiplexerStateImpl(Authorisation authorisation, BranchMappingTree branchMappings) {
        this.authorisation = authorisation;
        this.branchMappings = branchMappings;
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
        final Map<String, String> subscribed = subscriptions.computeIfAbsent(client, k -> new HashMap<>());
        final Set<String> paths = new HashSet<>(subscribed.keySet());
        paths.addAll(topics.keySet());
        paths.addAll(sessionPaths);
        paths.forEach(path -> evaluate(client, subscribed, path));
    }

    /**
     * Subscribes the client at the path to the topic it now sees there, if it selects the path and may read it,
     * once unsubscribed from any other topic it saw there.
     */
    @GuardedBy("this")
    private void evaluate(MultiplexerClient client, Map<String, String> subscribed, String path) {
        final String target = isSelected(client, path) ? targetOf(client, path) : null;
        final String was = subscribed.get(path);
        if (!Objects.equals(target, was)) {
            if (was != null) {
                subscribed.remove(path);
                client.sendMessage(new TopicMessage(TopicMessage.Type.UNSUBSCRIPTION, path, null));
            }
            if (target != null) {
                subscribe(client, subscribed, path, target);
            }
        }
    }

    /**
     * @return the path of the topic the client sees at the path: at a session tree path, the topic the branch
     *         mappings give for its session, else the topic at the path; null if there is none
     */
    @GuardedBy("this")
    private String targetOf(MultiplexerClient client, String path) {
        String target = path;
        if (sessionPaths.contains(path) && client.getSession() instanceof ClientSession) {
            final Topic topic = branchMappings.targetFor(path, (ClientSession) client.getSession());
            target = topic == null ? null : topic.getPath();
        }
        return topics.containsKey(target) ? target : null;
    }

    /** Evaluates the subscriptions of the clients whose sessions pass the test again. */
    public synchronized void evaluateSubscriptions(Predicate<AuthenticatedPrincipal> sessions) {
        clients().forEach(e -> {
            if (sessions.test(e.getKey().getSession())) {
                evaluateSubscriptions(e.getKey());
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

    @GuardedBy("this")
    private void subscribe(MultiplexerClient client, Map<String, String> subscribed, String path, String target) {
        final LoadMessageFactory value = topics.get(target);
        subscribed.put(path, target);
        client.sendMessage(new TopicMessage(TopicMessage.Type.SUBSCRIPTION, path,
            value == null ? null : value.create(client.getProtocol())));
    }

    @GuardedBy("this")
    private List<Map.Entry<MultiplexerClient, Map<String, String>>> clients() {
        return new ArrayList<>(subscriptions.entrySet());
    }

    /** Evaluates the path for each client, and each session tree path that may map to the topic at the path. */
    private synchronized void add(Topic topic, LoadMessageFactory value) {
        final String path = topic.getPath();
        topics.put(path, value);
        final Set<String> paths = new HashSet<>(Set.of(path));
        if (branchMappings != null) {
            branchMappings.sessionPathsFor(path).stream().filter(sessionPaths::contains).forEach(paths::add);
        }
        clients().forEach(e -> paths.forEach(p -> evaluate(e.getKey(), e.getValue(), p)));
    }

    private synchronized void send(Topic topic, LoadMessageFactory value, TopicMessage.Type type) {
        clients().forEach(e -> forEachSeeing(e.getValue(), topic.getPath(),
            at -> e.getKey().sendMessage(new TopicMessage(type, at, value.create(e.getKey().getProtocol())))));
    }

    /**
     * Passes on each path at which the subscriptions see the topic at the path: the path itself, or a session tree
     * path, as a subscription at any other path is to the topic at that path.
     */
    @GuardedBy("this")
    private void forEachSeeing(Map<String, String> subscribed, String path, Consumer<String> action) {
        if (path.equals(subscribed.get(path))) {
            action.accept(path);
        }
        for (String at : sessionPaths) {
            if (!at.equals(path) && path.equals(subscribed.get(at))) {
                action.accept(at);
            }
        }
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
        clients().forEach(e -> forEachSeeing(e.getValue(), path, at -> evaluate(e.getKey(), e.getValue(), at)));
    }

    /** The path is a session tree path while the branch mappings map it to a topic. */
    @Override
    public synchronized void evaluateSessionPathSelections(int topicId, String path) {
        if (branchMappings != null && branchMappings.isPotentialSessionPathWithTargetTopic(path)) {
            sessionPaths.add(path);
        }
        else {
            sessionPaths.remove(path);
        }
        clients().forEach(e -> evaluate(e.getKey(), e.getValue(), path));
    }

    @Override
    public synchronized void assertTopicStateIsConsistent() {
        subscriptions.values().forEach(subscribed -> {
            if (!topics.keySet().containsAll(subscribed.values())) {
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
