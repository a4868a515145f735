package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * A topic in the topic tree.
 */
public interface Topic extends TopicNode, BasicTopic {

    /** @return the object whose monitor guards the topic */
    Object lock();

    @Override
    InternalTopicSpecification<?> getTopicSpecification();

    @Override
    TopicState getTopicState();

    /** @return the topic type */
    TopicType getTopicType();

    @Override
    int getTopicId();

    /** @return whether the principal owns the topic */
    boolean isPrincipalAuthorised(AuthenticatedPrincipal principal);

    /** @return whether the topic has been removed */
    boolean isRemoved();

    /** Marks the topic removed. @return false if it already was */
    boolean markRemoved();

    /** Called once the topic has left the id index. */
    void onRemoved();

    /** Sets whether the path may be a session tree path. */
    void setIsPotentialSessionPath(boolean isPotentialSessionPath);
}
