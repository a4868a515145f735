package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

/**
 * A topic view.
 */
public interface TopicViewModel {

    /** @return the name */
    String getName();

    /** @return the principal the view acts as */
    AuthenticatedPrincipal getAuthenticatedPrincipal();

    /** @return the delay of the view's reference topics in milliseconds */
    long getDelayBy();
}
