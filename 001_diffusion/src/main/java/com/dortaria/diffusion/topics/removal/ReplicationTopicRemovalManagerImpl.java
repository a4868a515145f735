package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

/**
 * Manages topic removal policies on a server in a cluster. Topics are watched and removed as a
 * standalone server does; the other members are not asked.
 */
public final class ReplicationTopicRemovalManagerImpl extends TopicRemovalManagerImpl {

    /** @param threadPools the pools */
    public ReplicationTopicRemovalManagerImpl(CommonThreadPools threadPools) {
        super(threadPools);
    }

    /** @param checks checks across the cluster whether topics may be removed; not kept, as they are not asked */
    public void setTopicRemovalChecks(ClusterTopicRemovalChecksImpl checks) {
    }
}
