package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistry;
import com.dortaria.diffusion.topics.TopicTree;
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
     * @param serverMetrics the server-wide topic metrics
     * @param tree the topics
     * @param registry registers each collector's metrics
     */
    public ReplicationTopicMetricCollectorServicesImpl(
        TopicMetricCollectorIndexImpl index,
        ServerTopicSelectorParser parser,
        TopicMetricCollectorFileStoreImpl fileStore,
        TopicMetricsImpl serverMetrics,
        TopicTree tree,
        DiffusionMetricRegistry registry) {
        super(index, parser, fileStore, serverMetrics, tree, registry);
    }
}
