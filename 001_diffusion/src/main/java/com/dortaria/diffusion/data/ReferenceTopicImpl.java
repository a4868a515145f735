package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import net.jcip.annotations.ThreadSafe;

/**
 * A topic that a topic view created, holding and publishing the value of its source topic.
 *
 * @param <V> the value type
 */
@ThreadSafe
final class ReferenceTopicImpl<V> extends UniversalTopicImpl<V> implements ReferenceTopic {

    private final ReferenceSource source;
    private final TopicViewModel view;

    ReferenceTopicImpl(String path, TopicContext context, int topicId, TopicState initialState,
        InternalTopicSpecification<V> specification, ReferenceSource source, TopicViewModel view) {
        super(path, context, topicId, initialState, false, specification, () -> { });
        this.source = source;
        this.view = view;
    }

    @Override
    public boolean wasCreatedBy(ReferenceSource matched, TopicViewModel topicView) {
        return source == matched && view.getName().equals(topicView.getName());
    }

    @Override
    public boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate context) {
        return true;
    }

    @Override
    public TopicViewModel getTopicView() {
        return view;
    }

    @Override
    public ReferenceSource getValueTopic() {
        return source;
    }

    @Override
    public void initialiseValue(IBytes value) {
        if (getTopicSpecification().retainsValue()) {
            setPreCommitBinaryValue(value);
            setBinaryValue(value);
        }
    }

    @Override
    public void newValue(TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes newValue) {
        internalUpdate(OperationType.TOPIC_VIEW, newValue);
    }

    @Override
    public void newDelta(TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes delta, IBytes newValue) {
        internalUpdate(OperationType.TOPIC_VIEW, newValue);
    }
}
