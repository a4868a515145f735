/*
 * Builds a reference topic's view-side behaviour from the one source and view pair that createdBy
 * returns: that source serves as both the matched topic and the value topic, and the pair's second
 * element is the view. Whole values and deltas that arrive with their new value are both stored as
 * a full value through internalUpdate, tagged TOPIC_VIEW. Only the one-argument newDelta passes a
 * delta on, through internalApplyDelta.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * A reference topic that holds a value of its own, which it updates with each value of its
 * source, at once or after the view's delay.
 */
interface ValueReferenceTopic extends UniversalTopic, DerivedReferenceTopic {

    /** @return the source topic and the view that created this topic */
    Pair<ReferenceSource, TopicViewModel> createdBy();

    @Override
    default ReferenceSource getMatchedTopic() {
        return createdBy().getFirst();
    }

    @Override
    default ReferenceSource getValueTopic() {
        return getMatchedTopic();
    }

    @Override
    default TopicViewModel getTopicView() {
        return createdBy().getSecond();
    }

    @Override
    default boolean wasCreatedBy(ReferenceSource source, TopicViewModel view) {
        // The source must be the very same object, but the view is matched by name alone, so a
        // different view object with the same name still counts as the creator.
        return getMatchedTopic() == source && getTopicView().getName().equals(view.getName());
    }

    @Override
    default boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate context) {
        return true;
    }

    @Override
    default void newValue(TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes newValue) {
        newValue(context, newValue);
    }

    @Override
    default void newDelta(TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes delta, IBytes newValue) {
        // The delta itself is not used; the full new value that comes with it is stored instead.
        newValue(context, newValue);
    }

    @Override
    default void newValue(TopicViewEvaluationContextUpdate context, IBytes value) {
        internalUpdate(OperationType.TOPIC_VIEW, value);
    }

    @Override
    default void newDelta(IBytes delta) {
        internalApplyDelta(OperationType.TOPIC_VIEW, delta);
    }
}
