package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/**
 * The topic metric collectors of a server in a cluster. They are kept as a standalone server
 * keeps them; they are not replicated.
 */
public final class ReplicationTopicMetricCollectorServicesImpl extends TopicMetricCollectorMatcherImpl {

    /**
     * @param index holds the collectors
     * @param parser parses topic selectors
     * @param fileStore keeps the collectors
     */
    public ReplicationTopicMetricCollectorServicesImpl(
        TopicMetricCollectorIndexImpl index,
        ServerTopicSelectorParser parser,
        TopicMetricCollectorFileStoreImpl fileStore) {
        super(index, parser, fileStore);
    }
}
