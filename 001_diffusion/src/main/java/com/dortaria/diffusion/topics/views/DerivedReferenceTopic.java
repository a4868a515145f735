package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;

/**
 * A reference topic whose value is derived from its source's.
 */
public interface DerivedReferenceTopic extends ReferenceTopic {

    /** @return the source topic the view matched */
    ReferenceSource getMatchedTopic();

    /** @return the factory of the topic's load messages */
    LoadMessageFactory getLoadMessagesFactory();

    /** Takes a new value after a delay. */
    void newValue(TopicViewEvaluationContextUpdate context, IBytes value);

    /** Takes a delta after a delay. */
    void newDelta(IBytes delta);

    /** Moves from the old state to the new, asserting the old. */
    void assertAndSetState(TopicState oldState, TopicState newState);
}
