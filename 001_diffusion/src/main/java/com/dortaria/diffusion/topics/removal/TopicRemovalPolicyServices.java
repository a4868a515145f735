package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;

/**
 * Parses the REMOVAL property of topics.
 */
public interface TopicRemovalPolicyServices {

    /**
     * @throws TopicAddSpecificationException if the expression is not valid
     */
    TopicRemovalPolicy parsePolicy(String path, String expression) throws TopicAddSpecificationException;
}
