package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.Topic;

/**
 * A topic created by a topic view, taking its value from a source topic.
 */
public interface ReferenceTopic extends Topic, ReferenceSource {

    /** @return whether the source and view created this topic */
    boolean wasCreatedBy(ReferenceSource source, TopicViewModel view);

    /** @return whether an update in the context may change this topic */
    boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate context);

    /** @return the view */
    TopicViewModel getTopicView();

    /** @return the topic the value comes from */
    ReferenceSource getValueTopic();

    /** Sets the first value. */
    void initialiseValue(IBytes value);

    /** Takes a new value. */
    void newValue(TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes newValue);

    /** Takes a delta. */
    void newDelta(TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes delta, IBytes newValue);

    /** Counts the topic in the metrics. */
    void initialiseTopicMetrics(TopicMetrics metrics);
}
