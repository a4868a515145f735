package com.dortaria.diffusion.control.registration;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The parameters of a registration scoped to a topic path.
 */
@Immutable
public final class TopicControlRegistrationParameters implements Serializable {

    private final String path;

    /**
     * @param path the topic path
     */
    public TopicControlRegistrationParameters(String path) {
        this.path = path;
    }

    /** @return the topic path */
    public String getPath() {
        return path;
    }
}
