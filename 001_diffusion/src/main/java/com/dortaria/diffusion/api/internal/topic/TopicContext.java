package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.topics.TopicTree;

/**
 * The components that topics use.
 */
public interface TopicContext {

    /** @return the topic tree */
    TopicTree getTopicTree();

    /** @return the multiplexer manager, which publishes to subscribers */
    MultiplexerManager getMultiplexerManager();

    /** @return the recovery logger */
    RecoveryLogger getRecoveryLogger();
}
