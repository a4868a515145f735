package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Map;

/**
 * Creates validated topic specifications.
 */
public interface InternalTopicSpecificationFactory {

    /**
     * @throws IllegalArgumentException if a property is not valid for the type
     */
    InternalTopicSpecification<?> newInternalTopicSpecification(TopicType type, Map<String, String> properties)
        throws IllegalArgumentException;
}
