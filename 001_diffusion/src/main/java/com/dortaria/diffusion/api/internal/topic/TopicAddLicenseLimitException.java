package com.dortaria.diffusion.api.internal.topic;

/**
 * A topic could not be added: the licence's topic limit has been reached.
 */
public final class TopicAddLicenseLimitException extends TopicAddException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public TopicAddLicenseLimitException() {
        super(EXCEEDED_LICENSE_LIMIT, "Licence topic limit reached");
    }
}
