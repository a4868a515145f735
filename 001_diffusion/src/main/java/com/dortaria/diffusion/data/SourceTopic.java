package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.ReferenceSource;

/**
 * A local topic that holds its own value and may feed topic views.
 */
public interface SourceTopic extends Topic, ReferenceSource {

    @Override
    IBytes getRetainedBinaryValue();

    /** @return the value held, including one held only for topic views */
    IBytes getBinaryValueForTopicViewEvaluations();

    /** Called when no topic view needs the value any longer. */
    void onNoTopicViewNeedsValue();

    /** @return the size information that fetch reports */
    FetchTopicSizeInfo getSizeInfo();

    /** Counts the topic in the metrics, in place of any it was counted in before. */
    void initialiseTopicMetrics(TopicMetrics metrics);

    @Override
    boolean isReplicated();

    @Override
    TopicRemovalMonitor getTopicRemovalMonitor();

    @Override
    InternalTopicSpecification<?> getTopicSpecification();

    @Override
    Object lock();

    /** Moves from the old state to the new, asserting the old. */
    void assertAndSetState(TopicState oldState, TopicState newState);

    /** Moves to the new state if in the old. @return whether it moved */
    boolean casState(TopicState oldState, TopicState newState);
}
