package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * Evaluates the topic views against the source topics.
 */
public interface TopicViewEvaluation {

    /** @return the queue of preserved adds, run on the executor */
    TopicViewPreservedAdds createTopicViewPreservedAdds(TopicServices services, ScheduledExecutorService executor);

    /** Starts evaluating the views against a local topic. */
    void monitorLocalTopic(ReferenceSource topic);

    /** Starts evaluating the views against a remote topic. */
    void monitorRemoteTopic(RemoteTopic topic, String serverName);

    /** Starts evaluating a view against a remote topic. */
    void addViewToTopic(RemoteTopic topic, TopicViewModel view);

    /** @return whether the first view takes precedence over the second */
    boolean precedes(TopicViewModel view, TopicViewModel other);

    /** Asks for the views to be evaluated again after topics were removed. */
    void requestReevaluationForRemovedTopics(Collection<Topic> removed, String viewName, Set<String> subsequentViews);

    /** Asks for a view to be evaluated again against a topic. */
    void requestReevaluationOfTopicAgainstView(ReferenceSource topic, String viewName, IBytes oldValue);

    /** Passes each reference topic that the source's removal removes to the consumer. */
    void evaluateSourceTopicRemoval(ReferenceSource source, Consumer<ReferenceTopic> onRemove);

    /** @return the source and view pairs to evaluate again after the topic's removal */
    Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource topic);

    /** A view was added. */
    void topicViewAdded(TopicViewModel view);

    /** A view was removed; its reference topics go to the consumer. */
    void topicViewRemoved(TopicViewModel view, Consumer<ReferenceTopic> onRemove);

    /** A view was replaced; reference topics to remove go to the consumer. */
    void topicViewReplaced(TopicViewModel oldView, TopicViewModel newView, Consumer<ReferenceTopic> onRemove);

    /** Evaluates a view for new reference topics. */
    void reevaluateViewForAdds(String viewName);

    /** A reference topic was added. */
    void referenceTopicAdded(ReferenceTopic topic);

    /** @return the remote topic, or null */
    ReferenceSource getRemoteTopic(String serverName, String path);

    /** @return the remote topic, or null */
    ReferenceSource getRemoteTopic(String serverName, int topicId);
}
