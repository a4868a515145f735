package com.dortaria.diffusion.client.features;

/**
 * Whether adding a topic created it.
 */
public enum TopicCreationResult {
    /** The topic was created. */
    CREATED,
    /** A matching topic already existed. */
    EXISTS
}
