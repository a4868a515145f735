package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to a topic path and the paths below it.
 */
public enum PathPermission {
    /** Map a session tree branch onto the path. */
    EXPOSE_BRANCH,
    /** Add and remove topics. */
    MODIFY_TOPIC,
    /** Read topics. */
    READ_TOPIC,
    /** Use the path in a topic selector. */
    SELECT_TOPIC,
    /** Update topics. */
    UPDATE_TOPIC
}
