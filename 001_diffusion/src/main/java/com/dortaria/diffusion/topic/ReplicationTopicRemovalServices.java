package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.command.server.v4.RoutingDispatcher;
import com.dortaria.diffusion.topics.TopicTree;

/**
 * Removes the topics that removal policies find due on a server in a cluster: the local topics,
 * as a standalone server does; nothing is dispatched to the partition owners.
 */
public class ReplicationTopicRemovalServices extends TopicRemovalServicesImpl {

    /**
     * @param topicServices removes the topics
     * @param topicTree the local topics
     */
    public ReplicationTopicRemovalServices(TopicServices topicServices, TopicTree topicTree) {
        super(topicServices, topicTree);
    }

    /**
     * The dispatchers are not kept, as nothing is dispatched.
     *
     * @param removalDispatcher dispatches removals to the partition owners
     * @param checkDispatcher dispatches removal checks to the partition owners
     */
    public void initialise(RoutingDispatcher removalDispatcher, RoutingDispatcher checkDispatcher) {
    }
}
