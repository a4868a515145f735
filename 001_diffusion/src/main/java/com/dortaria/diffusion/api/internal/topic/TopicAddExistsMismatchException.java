package com.dortaria.diffusion.api.internal.topic;

/**
 * A topic could not be added: a topic exists with another specification.
 */
public final class TopicAddExistsMismatchException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public TopicAddExistsMismatchException(String message) {
        super(EXISTS_MISMATCH, message);
    }
}
