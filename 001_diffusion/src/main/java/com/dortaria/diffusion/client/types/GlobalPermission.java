package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to the whole server rather than to a topic path.
 */
public enum GlobalPermission {
    /** Authenticate other sessions. */
    AUTHENTICATE,
    /** Control the server. */
    CONTROL_SERVER,
    /** Change the security configuration. */
    MODIFY_SECURITY,
    /** Change other sessions. */
    MODIFY_SESSION,
    /** Create and remove topic views. */
    MODIFY_TOPIC_VIEWS,
    /** List topic views. */
    READ_TOPIC_VIEWS,
    /** Register handlers. */
    REGISTER_HANDLER,
    /** Read the security configuration. */
    VIEW_SECURITY,
    /** Read server state. */
    VIEW_SERVER,
    /** Read other sessions. */
    VIEW_SESSION
}
