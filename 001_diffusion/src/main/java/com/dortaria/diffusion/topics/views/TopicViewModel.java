package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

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

    /** @return the specification the view was parsed from */
    String getSpecification();

    /** @return the name of the remote server whose topics the view takes, or null for the local topics */
    String getServerName();

    /** @return the selector of the source topics */
    InternalTopicSelector getSourceSelector();

    /** @return the path of the reference topic of the source topic */
    String targetPath(String sourcePath);
}
