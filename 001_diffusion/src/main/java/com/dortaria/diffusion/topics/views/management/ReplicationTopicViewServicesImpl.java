package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.topics.views.TopicViewParser;

/**
 * The topic view services of a server in a cluster. Views are kept as a standalone server keeps
 * them; they are not replicated.
 */
public final class ReplicationTopicViewServicesImpl extends TopicViewServicesImpl {

    /**
     * The collaborators of {@link TopicViewServicesImpl}, in its order.
     */
    public ReplicationTopicViewServicesImpl(
        TopicViewStore store, TopicViewFileStore fileStore, TopicViewParser parser, TopicViewsListener listener) {
        super(store, fileStore, parser, listener);
    }
}
