package com.dortaria.diffusion.api.internal.topic;

/**
 * A topic could not be added: the cluster partition moved while adding.
 */
public final class TopicAddClusterRepartitionException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public TopicAddClusterRepartitionException(String message) {
        super(message);
    }
}
