/*
 * Gathers the topic tree, the multiplexer manager and the recovery logger into one object fixed at
 * construction, so code that needs them can be handed a single TopicContext.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * Holds the components that topics use.
 */
@Immutable
public final class TopicContextImpl implements TopicContext {

    private final TopicTree topicTree;
    private final MultiplexerManager multiplexerManager;
    private final RecoveryLogger recoveryLogger;

    /**
     * Constructor.
     */
    public TopicContextImpl(TopicTree topicTree, MultiplexerManager multiplexerManager, RecoveryLogger recoveryLogger) {
        // No null check is made, so whatever is passed in, null included, is what the matching
        // getter later returns.
        this.topicTree = topicTree;
        this.multiplexerManager = multiplexerManager;
        this.recoveryLogger = recoveryLogger;
    }

    @Override
    public TopicTree getTopicTree() {
        return topicTree;
    }

    @Override
    public MultiplexerManager getMultiplexerManager() {
        return multiplexerManager;
    }

    @Override
    public RecoveryLogger getRecoveryLogger() {
        return recoveryLogger;
    }
}
