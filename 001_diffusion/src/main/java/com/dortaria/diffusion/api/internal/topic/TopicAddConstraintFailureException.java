package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * A topic could not be added: the update constraint was not satisfied.
 */
public final class TopicAddConstraintFailureException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param constraint the constraint
     * @param path the topic path
     */
    public TopicAddConstraintFailureException(UpdateConstraint constraint, String path) {
        super(ErrorReasonException.UPDATE_FAILED,
            "Constraint " + constraint + " not satisfied for topic '" + path + "'");
    }
}
