package com.dortaria.diffusion.client.features.control.topics.views;

import java.util.Set;

/**
 * A topic view as clients see it.
 */
public interface TopicView {

    /** @return the name */
    String getName();

    /** @return the specification */
    String getSpecification();

    /** @return the roles of the principal that created the view */
    Set<String> getRoles();
}
