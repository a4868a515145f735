package com.dortaria.diffusion.api.internal.topic;

/**
 * A topic could not be added: the specification is not valid.
 */
public final class TopicAddSpecificationException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public TopicAddSpecificationException(String message) {
        super(INVALID_DETAILS, message);
    }
}
