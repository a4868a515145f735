package com.dortaria.diffusion.api.internal.topic;

/**
 * Where a topic operation comes from.
 */
public enum OperationType {
    /** A client or the server's own API. */
    APPLICATION,
    /** Fan-out from another server. */
    FANOUT,
    /** Recovery from the local persistence files. */
    FILE_RECOVERY,
    /** Recovery of a cluster partition by its new owner. */
    CLUSTER_RECOVERY,
    /** Replication from the partition owner. */
    REPLICA,
    /** A topic view. */
    TOPIC_VIEW,
    /** A topic view, bypassing any delay. */
    TOPIC_VIEW_IMMEDIATE
}
