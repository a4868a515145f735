package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;

/**
 * Manages topic removal policies across the cluster. No code calls it beyond these setters yet.
 */
public final class ReplicationTopicRemovalManagerImpl {

    private volatile ClusterTopicRemovalChecksImpl theChecks;
    private volatile ReplicationTopicRemovalServices theServices;

    /** @param checks checks whether topics may be removed */
    public void setTopicRemovalChecks(ClusterTopicRemovalChecksImpl checks) {
        theChecks = checks;
    }

    /** @param services removes topics */
    public void setTopicRemovalServices(ReplicationTopicRemovalServices services) {
        theServices = services;
    }
}
