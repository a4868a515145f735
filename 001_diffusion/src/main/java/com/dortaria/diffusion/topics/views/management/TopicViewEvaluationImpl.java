/*
 * Keeps each topic view's reference topics in step with the topics it selects. Local and remote
 * sources are registered through monitorLocalTopic and monitorRemoteTopic, which route their
 * updates to onUpdate and evaluate every view against them. evaluate asks the topic services to
 * add a reference topic, and referenceTopicAdded then records its path in references. onUpdate,
 * source removal and view removal all find their reference topics through that map. setServices
 * must run before any evaluation, and createTopicViewPreservedAdds before any re-evaluation
 * request, as both read their fields without a null check.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.data.ReferenceSourceImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.servers.RemoteTopicViewManagement;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Evaluates the topic views against their sources, the local topics or those of the remote server a
 * view names: each topic a view selects gets a reference topic at the path the view gives, which
 * takes the source's value and updates, and goes when the source or the view goes. Views earlier in
 * name order take precedence at a path. Evaluation for adds after removals runs later, on the topic
 * manager's background pool.
 */
@ThreadSafe
public final class TopicViewEvaluationImpl implements TopicViewEvaluation {

    /**
     * Returned by createTopicViewPreservedAdds: it reports no pending add for any path and drops
     * every queued add or update, so nothing is held back for later.
     */
    private static final TopicViewPreservedAdds NO_PRESERVED_ADDS = new TopicViewPreservedAdds() {
        @Override
        public boolean queueUpdateIfPending(String path, ReferenceSource source, TopicSpecification specification,
            TopicViewModel view, TopicViewEvaluationContextUpdate context, IBytes value) {
            return false;
        }

        @Override
        public void queueAddOrUpdate(String path, ReferenceSource source, TopicSpecification specification,
            TopicViewModel view, TopicViewEvaluationContextUpdate context, IBytes value) {
            // no view preserves its topics
        }
    };

    /**
     * Used to look up the topic at a target path and, when a local view is added, to list every
     * source topic.
     */
    private final TopicTree topicTree;

    /** For each source topic, the path of its reference topic by view name. */
    private final Map<ReferenceSource, Map<String, String>> references = new ConcurrentHashMap<>();

    /**
     * These four are set after construction by setServices and createTopicViewPreservedAdds and
     * read from other threads; volatile makes the set values visible there.
     */
    private volatile TopicServices topicServices;
    private volatile TopicViewServices viewServices;
    private volatile RemoteTopicViewManagement remoteViews;
    private volatile ScheduledExecutorService executor;

    /**
     * Constructor.
     */
    public TopicViewEvaluationImpl(TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    /**
     * Sets the services, which are built after this.
     */
    public void setServices(TopicServices topics, TopicViewServices views, RemoteTopicViewManagement remote) {
        topicServices = topics;
        viewServices = views;
        remoteViews = remote;
    }

    /** @return the topic services */
    public TopicServices getTopicServices() {
        return topicServices;
    }

    @Override
    public TopicViewPreservedAdds createTopicViewPreservedAdds(TopicServices services, ScheduledExecutorService pool) {
        executor = pool;
        return NO_PRESERVED_ADDS;
    }

    @Override
    public void monitorLocalTopic(ReferenceSource topic) {
        // A reference topic is never a view's source, so it gets no listener and no evaluation.
        if (topic instanceof ReferenceTopic) {
            return;
        }
        // Only a ReferenceSourceImpl gets the update listener; other sources are still evaluated
        // for adds.
        if (topic instanceof ReferenceSourceImpl) {
            ((ReferenceSourceImpl) topic).setTopicViewUpdateListener(this::onUpdate);
        }
        // Copied to a local so the null check and the use see the same value, as views may not be
        // set yet.
        final TopicViewServices views = viewServices;
        if (views != null) {
            views.getTopicViews().forEach(view -> evaluate(view, topic));
        }
    }

    private void evaluate(TopicViewModel view, ReferenceSource source) {
        final RemoteTopic remote = source instanceof RemoteTopic ? (RemoteTopic) source : null;
        final String sourcePath = remote == null ? ((Topic) source).getPath() : remote.getPath();
        final boolean removed = remote == null ? ((Topic) source).isRemoved() : remote.isRemoved();
        // A source is skipped unless the view's server name equals the source's, which is null for
        // a local topic; a view naming server "s1" never selects a local topic, as "s1" differs
        // from null.
        if (source instanceof ReferenceTopic || removed ||
            !Objects.equals(view.getServerName(), remote == null ? null : remote.getServerName()) ||
            !view.getSourceSelector().selects(sourcePath)) {
            return;
        }
        final String path = view.targetPath(sourcePath);
        final Topic existing = path == null ? null : topicTree.findTopic(path);
        // A null target path means the view makes no topic for this source; an existing reference
        // topic from the same source and view means the add was already made.
        if (path == null || existing instanceof ReferenceTopic && ((ReferenceTopic) existing).wasCreatedBy(source, view)) {
            return;
        }
        // The source's own lock is held across reading its value and the add. A UniversalTopic
        // gives its pre-commit value, and other sources give their retained value.
        synchronized (source.lock()) {
            topicServices.addReferenceTopic(path, source, source.getTopicSpecification(), view,
                source instanceof UniversalTopic ?
                    ((UniversalTopic) source).getPreCommitBinaryValue() : source.getRetainedBinaryValue());
        }
    }

    private void onUpdate(ReferenceSource source, TopicViewEvaluationContextUpdate context, IBytes oldValue,
        IBytes delta, IBytes newValue) {
        // A source with no recorded reference topics gets Map.of(), so nothing is done. A view
        // removed since its path was recorded looks up as null and is skipped.
        references.getOrDefault(source, Map.of()).forEach((viewName, path) -> {
            final TopicViewModel view = viewServices.getTopicView(viewName);
            if (view != null) {
                topicServices.updateReferenceTopic(path, source, view, context, oldValue, newValue, delta);
            }
        });
    }

    @Override
    public void monitorRemoteTopic(RemoteTopic topic, String serverName) {
        // Unlike local sources, every remote topic gets the update listener.
        topic.setTopicViewUpdateListener(this::onUpdate);
        final TopicViewServices views = viewServices;
        if (views != null) {
            views.getTopicViews().forEach(view -> evaluate(view, topic));
        }
    }

    @Override
    public void addViewToTopic(RemoteTopic topic, TopicViewModel view) {
        evaluate(view, topic);
    }

    @Override
    public boolean precedes(TopicViewModel view, TopicViewModel other) {
        // Plain String order by UTF-16 code units: "B" precedes "a", and equal names give false
        // both ways.
        return view.getName().compareTo(other.getName()) < 0;
    }

    /**
     * Evaluates the named views for adds later, and every view if a reference topic was removed,
     * as a view that gave way at its path may now add there.
     */
    @Override
    public void requestReevaluationForRemovedTopics(
        Collection<Topic> removed, String viewName, Set<String> subsequentViews) {
        // The set drops duplicates and keeps insertion order. With viewName "v2", subsequent
        // {"v3"}, and a reference topic among those removed, views v1, v2 and v3 give "v2", "v3",
        // "v1".
        final Set<String> names = new LinkedHashSet<>();
        if (viewName != null) {
            names.add(viewName);
        }
        if (subsequentViews != null) {
            names.addAll(subsequentViews);
        }
        final TopicViewServices views = viewServices;
        if (views != null && removed.stream().anyMatch(t -> t instanceof ReferenceTopic)) {
            views.getTopicViews().forEach(v -> names.add(v.getName()));
        }
        names.forEach(this::reevaluateLater);
    }

    @Override
    public void requestReevaluationOfTopicAgainstView(ReferenceSource topic, String viewName, IBytes oldValue) {
        // Rather than the single topic, the whole named view is evaluated again for adds, through
        // the same retry as below.
        reevaluateLater(viewName);
    }

    private void reevaluateLater(String viewName) {
        // Runs on the executor. While the view services report that evaluation cannot run now, it
        // is tried again 10 ms later, with no limit on the number of tries.
        executor.execute(() -> {
            if (!viewServices.tryReevaluateTopicViewForAdds(viewName)) {
                executor.schedule(() -> reevaluateLater(viewName), 10, TimeUnit.MILLISECONDS);
            }
        });
    }

    @Override
    public void evaluateSourceTopicRemoval(ReferenceSource source, Consumer<ReferenceTopic> onRemove) {
        references.getOrDefault(source, Map.of()).values().forEach(path -> {
            final Topic topic = topicTree.findTopic(path);
            // The topic now at a recorded path may be another one, so only a reference topic whose
            // value topic is this very source is passed on. The references map is left for
            // topicRemoved to update.
            if (topic instanceof ReferenceTopic && ((ReferenceTopic) topic).getValueTopic() == source) {
                onRemove.accept((ReferenceTopic) topic);
            }
        });
    }

    @Override
    public Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource topic) {
        // Drops the mappings of the topic as a source. For a reference topic, its source's entry
        // goes only if it still holds this path. getOrDefault adds no map for a source without
        // one.
        references.remove(topic);
        if (topic instanceof ReferenceTopic) {
            final ReferenceTopic reference = (ReferenceTopic) topic;
            references.getOrDefault(reference.getValueTopic(), new ConcurrentHashMap<>())
                .remove(reference.getTopicView().getName(), reference.getPath());
        }
        return Set.of();
    }

    @Override
    public void topicViewAdded(TopicViewModel view) {
        if (view.getServerName() != null) {
            remoteViews.subscribe(view);
            // A remote view is evaluated only against the known topics of its server, after
            // subscribing to them.
            remoteViews.getTopics(view.getServerName()).forEach(topic -> evaluate(view, topic));
            return;
        }
        // Collected into a list first, so the sources are fixed before any add that the evaluation
        // makes.
        final List<ReferenceSource> sources = topicTree.streamOf(ReferenceSource.class).collect(Collectors.toList());
        sources.forEach(source -> evaluate(view, source));
    }

    @Override
    public void topicViewRemoved(TopicViewModel view, Consumer<ReferenceTopic> onRemove) {
        references.forEach((source, paths) -> {
            // Each source's entry for the view is removed. The topic at its path is passed on only
            // if this source and view created it.
            final String path = paths.remove(view.getName());
            final Topic topic = path == null ? null : topicTree.findTopic(path);
            if (topic instanceof ReferenceTopic && ((ReferenceTopic) topic).wasCreatedBy(source, view)) {
                onRemove.accept((ReferenceTopic) topic);
            }
        });
    }

    @Override
    public void topicViewReplaced(TopicViewModel oldView, TopicViewModel newView, Consumer<ReferenceTopic> onRemove) {
        // Only the old view's topics are removed; nothing is evaluated for the new view here.
        topicViewRemoved(oldView, onRemove);
    }

    @Override
    public void reevaluateViewForAdds(String viewName) {
        // A name with no view, such as one removed meanwhile, does nothing.
        final TopicViewModel view = viewServices.getTopicView(viewName);
        if (view != null) {
            topicViewAdded(view);
        }
    }

    @Override
    public void referenceTopicAdded(ReferenceTopic topic) {
        // One path is kept per source and view name; a later add for the same pair replaces it.
        references.computeIfAbsent(topic.getValueTopic(), k -> new ConcurrentHashMap<>())
            .put(topic.getTopicView().getName(), topic.getPath());
    }

    @Override
    public ReferenceSource getRemoteTopic(String serverName, String path) {
        return remoteViews.getTopic(serverName, path);
    }

    @Override
    public ReferenceSource getRemoteTopic(String serverName, int topicId) {
        return remoteViews.getTopic(serverName, topicId);
    }
}
