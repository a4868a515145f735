package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.topics.TopicTree;

/**
 * The missing topic notifier factory of a server in a cluster, as that of a standalone server.
 */
public final class ReplicationMissingTopicNotifierFactory extends MissingTopicNotifierFactoryImpl {

    /** Constructor. */
    public ReplicationMissingTopicNotifierFactory(ControlRegistry registry, TopicTree tree,
        OneWayServiceLocator sender) {
        super(registry, tree, sender);
    }
}
