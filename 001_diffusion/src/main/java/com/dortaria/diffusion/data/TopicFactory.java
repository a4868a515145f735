package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * Creates topics.
 */
public interface TopicFactory {

    /**
     * @throws TopicAddSpecificationException if the specification is not valid
     */
    UniversalTopic newTopic(
        int topicId, String path, TopicState initialState, boolean isReplicated,
        TopicSpecification specification, TopicRemovalMonitor removalMonitor)
        throws TopicAddSpecificationException;

    /**
     * Creates a topic holding an initial value that is not yet published.
     *
     * @throws TopicAddSpecificationException if the specification is not valid
     */
    UniversalTopic newTopicWithUnpublishedValue(
        int topicId, String path, TopicState initialState, boolean isReplicated,
        TopicSpecification specification, TopicRemovalMonitor removalMonitor, IBytes value)
        throws TopicAddSpecificationException;

    /**
     * Creates a reference topic of a topic view.
     *
     * @throws TopicAddSpecificationException if the specification is not valid
     */
    ReferenceTopic newReferenceTopic(
        int topicId, String path, ReferenceSource source, TopicState initialState,
        TopicSpecification specification, TopicViewModel topicView)
        throws TopicAddSpecificationException;
}
