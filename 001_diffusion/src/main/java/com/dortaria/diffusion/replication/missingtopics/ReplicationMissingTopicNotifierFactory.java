package com.dortaria.diffusion.replication.missingtopics;

import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;

/**
 * The missing topic notifier factory of a server in a cluster, as that of a standalone server.
 */
public final class ReplicationMissingTopicNotifierFactory extends MissingTopicNotifierFactoryImpl {
}
