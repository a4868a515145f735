/*
 * A topic created by a topic view for any type other than time series, holding and publishing a
 * value that comes from its source topic. It records the source topic and the view that created
 * it. Its value is set through initialiseValue, and new subscribers are loaded from the retained
 * value. It is built as not replicated, with a removal monitor that does nothing.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

import net.jcip.annotations.ThreadSafe;

/**
 * A topic that a topic view created, holding and publishing the value of its source topic.
 *
 * @param <V> the value type
 */
@ThreadSafe
final class ReferenceTopicImpl<V> extends UniversalTopicImpl<V> implements ValueReferenceTopic {

    /**
     * Set once in the constructor and returned as the same pair each time.
     */
    private final Pair<ReferenceSource, TopicViewModel> createdBy;

    ReferenceTopicImpl(String path, TopicContext context, int topicId, TopicState initialState,
        InternalTopicSpecification<V> specification, ReferenceSource source, TopicViewModel view) {
        super(path, context, topicId, initialState, false, specification, () -> { });
        this.createdBy = Pair.of(source, view);
    }

    @Override
    public Pair<ReferenceSource, TopicViewModel> createdBy() {
        return createdBy;
    }

    @Override
    public void initialiseValue(IBytes value) {
        // When DONT_RETAIN_VALUE is "true" the value is dropped, so getLoadMessagesFactory then
        // finds no retained value. Otherwise both the pre-commit value and the committed value are
        // set to the same bytes.
        if (getTopicSpecification().retainsValue()) {
            setPreCommitBinaryValue(value);
            setBinaryValue(value);
        }
    }

    @Override
    public LoadMessageFactory getLoadMessagesFactory() {
        // A null retained value gives no factory, so new subscribers get no load message.
        // Otherwise every message the factory builds carries the same captured value, whatever the
        // protocol.
        final IBytes value = getRetainedBinaryValue();
        return value == null ? null : protocol -> new TopicLoadMessage(protocol, value);
    }
}
