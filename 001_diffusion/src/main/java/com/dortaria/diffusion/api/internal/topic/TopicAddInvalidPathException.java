package com.dortaria.diffusion.api.internal.topic;

/**
 * A topic could not be added: the path is not valid.
 */
public final class TopicAddInvalidPathException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public TopicAddInvalidPathException(String message) {
        super(INVALID_PATH, message);
    }
}
