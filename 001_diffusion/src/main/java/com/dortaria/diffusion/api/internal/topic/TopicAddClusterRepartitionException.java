package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * A topic could not be added: the cluster partition moved while adding.
 */
public final class TopicAddClusterRepartitionException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public TopicAddClusterRepartitionException(String message) {
        super(ErrorReason.CLUSTER_REPARTITION, message);
    }
}
