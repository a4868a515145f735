package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * The type and properties of a topic.
 */
public interface TopicSpecification {

    /** @return the topic type */
    TopicType getType();

    /** @return the properties */
    Map<String, String> getProperties();

    /** @return a specification like this with the property set */
    TopicSpecification withProperty(String key, String value);
}
