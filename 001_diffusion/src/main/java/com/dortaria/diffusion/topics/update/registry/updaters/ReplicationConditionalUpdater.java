package com.dortaria.diffusion.topics.update.registry.updaters;

import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;

/**
 * Updates the topics of a server that replicates them. The update reaches the topic's recovery
 * logger, which replicates it; it is not forwarded to another partition owner.
 */
public final class ReplicationConditionalUpdater extends ConditionalUpdaterImpl {

    /**
     * @param topicTree the local topics
     * @param constraintEvaluator evaluates update constraints
     */
    public ReplicationConditionalUpdater(TopicTree topicTree, ConstraintEvaluator constraintEvaluator) {
        super(topicTree, constraintEvaluator);
    }
}
