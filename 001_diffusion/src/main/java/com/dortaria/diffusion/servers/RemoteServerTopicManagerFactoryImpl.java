package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalDetails;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.topics.FetchedTopic;
import com.dortaria.diffusion.data.TopicIdGenerator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Makes, for each link to a remote server, the manager of the remote topics that the link's session is subscribed
 * to: they are the sources of the topic views that name the server. The remote server sends values alone, so a
 * new remote topic takes the type and properties that a fetch of its path answers (binary if it answers none) and
 * is handed to the views once they are known; values that come meanwhile are kept as its latest value.
 */
@ThreadSafe
public final class RemoteServerTopicManagerFactoryImpl {
    private static final TopicRemovalDetails NO_REMOVAL = new TopicRemovalDetails(null, null, null);

    private final TopicViewEvaluationImpl evaluation;
    private final TopicIdGenerator ids;

    /**
     * Constructor.
     *
     * @param evaluation gives the topic services that DiffusionController sets on it
     */
    public RemoteServerTopicManagerFactoryImpl(TopicViewEvaluationImpl evaluation, TopicIdGenerator ids) {
        this.evaluation = evaluation;
        this.ids = ids;
    }

    /** @return a manager of the topics of the named remote server */
    public RemoteServerTopicManager create(String serverName) {
        return new RemoteServerTopicManager(serverName);
    }

    /** The remote topics of one remote server, by path. */
    @ThreadSafe
    public final class RemoteServerTopicManager {
        private final String serverName;
        private final Map<String, RemoteTopicImpl> byPath = new ConcurrentHashMap<>();

        private RemoteServerTopicManager(String serverName) {
            this.serverName = serverName;
        }

        /**
         * Adds, updates or removes the remote topic that a topic message of the link's session tells of.
         *
         * @param fetch fetches the topics of a selector from the remote server
         */
        public void accept(TopicMessage message, Function<String, CompletionStage<List<FetchedTopic>>> fetch) {
            final IBytes value = message.getValue() == null ? null : message.getValue().getValue();
            final RemoteTopicImpl topic = byPath.get(message.getPath());
            if (message.getType() == TopicMessage.Type.UNSUBSCRIPTION) {
                if (topic != null && byPath.remove(message.getPath(), topic) && topic.removed()) {
                    evaluation.getTopicServices().removeRemoteTopic(topic);
                }
            }
            else if (topic != null) {
                topic.update(value);
            }
            else {
                final RemoteTopicImpl added = new RemoteTopicImpl(message.getPath(), value);
                byPath.put(message.getPath(), added);
                fetch.apply(message.getPath()).whenComplete((fetched, e) -> {
                    final boolean none = fetched == null || fetched.isEmpty();
                    added.specification = evaluation.getTopicServices().newInternalTopicSpecification(
                        none ? TopicType.BINARY : fetched.get(0).getType(),
                        none ? Map.of() : fetched.get(0).getProperties());
                    evaluation.getTopicServices().newRemoteTopic(added, NO_REMOVAL);
                });
            }
        }

        /** Removes every remote topic, as the link is lost or closed. */
        public void removeAll() {
            final List<RemoteTopic> removed = new ArrayList<>();
            byPath.values().forEach(topic -> {
                if (byPath.remove(topic.getPath(), topic) && topic.removed()) {
                    removed.add(topic);
                }
            });
            if (!removed.isEmpty()) {
                evaluation.getTopicServices().removeRemoteTopics(removed);
            }
        }

        /** @return the remote topics whose types are known */
        public List<RemoteTopic> getTopics() {
            return byPath.values().stream().filter(t -> t.specification != null).collect(Collectors.toList());
        }

        /** @return the remote topic at the path, or null */
        public RemoteTopic getTopic(String path) {
            return getTopics().stream().filter(t -> t.getPath().equals(path)).findFirst().orElse(null);
        }

        /** @return the remote topic of the id, or null */
        public RemoteTopic getTopic(int topicId) {
            return getTopics().stream().filter(t -> t.getTopicId() == topicId).findFirst().orElse(null);
        }

        /** A topic of the remote server. */
        private final class RemoteTopicImpl implements RemoteTopic {
            private final String path;
            private final int topicId = ids.nextTopicId();
            private volatile TopicSpecification specification;
            @GuardedBy("this")
            private IBytes value;
            @GuardedBy("this")
            private boolean isRemoved;
            private volatile Evaluator.UpdateListener listener;

            RemoteTopicImpl(String path, IBytes value) {
                this.path = path;
                this.value = value;
            }

            synchronized void update(IBytes newValue) {
                final IBytes oldValue = value;
                value = newValue;
                final Evaluator.UpdateListener l = listener;
                if (l != null) {
                    l.onUpdate(this, null, oldValue, null, newValue);
                }
            }

            /** @return whether this marked the topic removed */
            synchronized boolean removed() {
                final boolean was = isRemoved;
                isRemoved = true;
                return !was;
            }

            @Override
            public synchronized boolean isRemoved() {
                return isRemoved;
            }

            @Override
            public String getServerName() {
                return serverName;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public void setTopicViewUpdateListener(Evaluator.UpdateListener updateListener) {
                listener = updateListener;
            }

            @Override
            public Object lock() {
                return this;
            }

            @Override
            public synchronized IBytes getRetainedBinaryValue() {
                return value;
            }

            @Override
            public Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(String viewName, IBytes oldValue,
                Evaluator.ReferenceRemover remover) {
                return () -> { };
            }

            @Override
            public boolean isReplicated() {
                return false;
            }

            @Override
            public TopicState getTopicState() {
                return TopicState.APPLICATION;
            }

            @Override
            public TopicSpecification getTopicSpecification() {
                return specification;
            }

            @Override
            public int getTopicId() {
                return topicId;
            }

            @Override
            public TopicRemovalMonitor getTopicRemovalMonitor() {
                return () -> { };
            }

            @Override
            public String toString() {
                return serverName + ":" + path;
            }
        }
    }
}
