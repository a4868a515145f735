package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Topic view evaluation while no topic view is evaluated: no topic maps to a reference topic, so
 * there is nothing to add, remove or evaluate again.
 */
@Immutable
public final class TopicViewEvaluationImpl implements TopicViewEvaluation {

    @Override
    public TopicViewPreservedAdds createTopicViewPreservedAdds(
        TopicServices services, ScheduledExecutorService executor) {
        return new TopicViewPreservedAdds() {
            @Override
            public boolean queueUpdateIfPending(String path, ReferenceSource source, TopicSpecification specification,
                TopicViewModel view, TopicViewEvaluationContextUpdate context, IBytes value) {
                return false;
            }

            @Override
            public void queueAddOrUpdate(String path, ReferenceSource source, TopicSpecification specification,
                TopicViewModel view, TopicViewEvaluationContextUpdate context, IBytes value) {
                // no view preserves topics
            }
        };
    }

    @Override
    public void monitorLocalTopic(ReferenceSource topic) {
        // no view to evaluate
    }

    @Override
    public void monitorRemoteTopic(RemoteTopic topic, String serverName) {
        // no view to evaluate
    }

    @Override
    public void addViewToTopic(RemoteTopic topic, TopicViewModel view) {
        // no view to evaluate
    }

    @Override
    public boolean precedes(TopicViewModel view, TopicViewModel other) {
        return false;
    }

    @Override
    public void requestReevaluationForRemovedTopics(
        Collection<Topic> removed, String viewName, Set<String> subsequentViews) {
        // no view to evaluate
    }

    @Override
    public void requestReevaluationOfTopicAgainstView(ReferenceSource topic, String viewName, IBytes oldValue) {
        // no view to evaluate
    }

    @Override
    public void evaluateSourceTopicRemoval(ReferenceSource source, Consumer<ReferenceTopic> onRemove) {
        // no reference topics
    }

    @Override
    public Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource topic) {
        return Set.of();
    }

    @Override
    public void topicViewAdded(TopicViewModel view) {
        // no view to evaluate
    }

    @Override
    public void topicViewRemoved(TopicViewModel view, Consumer<ReferenceTopic> onRemove) {
        // no reference topics
    }

    @Override
    public void topicViewReplaced(TopicViewModel oldView, TopicViewModel newView, Consumer<ReferenceTopic> onRemove) {
        // no reference topics
    }

    @Override
    public void reevaluateViewForAdds(String viewName) {
        // no view to evaluate
    }

    @Override
    public void referenceTopicAdded(ReferenceTopic topic) {
        // no view to evaluate
    }

    @Override
    public ReferenceSource getRemoteTopic(String serverName, String path) {
        return null;
    }

    @Override
    public ReferenceSource getRemoteTopic(String serverName, int topicId) {
        return null;
    }
}
