package com.dortaria.diffusion.api.internal.topic;

/**
 * A topic could not be added: a topic exists that the operation may not take over.
 */
public final class TopicAddExistsIncompatibleException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public TopicAddExistsIncompatibleException(String message) {
        super(EXISTS_INCOMPATIBLE, message);
    }
}
