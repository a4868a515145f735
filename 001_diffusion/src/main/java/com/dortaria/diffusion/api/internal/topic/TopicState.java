package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.topics.details.TopicType;

/**
 * Who owns a topic, which decides which operations may update, take over or remove it.
 */
public enum TopicState {
    /** Owned by the application. */
    APPLICATION,
    /** Owned by fan-out. */
    FANOUT,
    /** A replicated topic owned by this server as partition owner, recovered from the cluster. */
    CLUSTER,
    /** Recovered from the persistence files. */
    FILE,
    /** Recovered from the persistence files, while recovery continues. */
    FILE_BLOCKED,
    /** A replica of a topic owned by another server, not yet updated. */
    REPLICA,
    /** A replica of a topic owned by another server. */
    REPLICA_UPDATED,
    /** A published reference topic of a topic view. */
    REFERENCE,
    /** A reference topic of a delayed topic view, not yet published. */
    UNPUBLISHED_REFERENCE;

    /**
     * @return the state of a new topic added by the operation
     */
    public static TopicState initialTopicState(OperationType operation, TopicType type, boolean replicated) {
        switch (operation) {
            case FANOUT:
                return FANOUT;
            case FILE_RECOVERY:
                return replicated ? FILE_BLOCKED : FILE;
            case CLUSTER_RECOVERY:
                return CLUSTER;
            case REPLICA:
                return REPLICA;
            case TOPIC_VIEW:
            case TOPIC_VIEW_IMMEDIATE:
                return REFERENCE;
            default:
                return APPLICATION;
        }
    }

    /**
     * @return the state of this topic once the operation has taken it over when adding a topic
     *         that already exists, or null if the operation may not take it over
     */
    public TopicState nextOnAddExists(OperationType operation, TopicType type, boolean replicated) {
        if (isReference()) {
            return null;
        }
        switch (operation) {
            case APPLICATION:
                return this == FANOUT || this == REPLICA || this == REPLICA_UPDATED ? null : APPLICATION;
            case FANOUT:
                return this == FANOUT || this == FILE || this == FILE_BLOCKED ? FANOUT : null;
            case FILE_RECOVERY:
                return this == FILE || this == FILE_BLOCKED ? this : null;
            case CLUSTER_RECOVERY:
                return replicated ? CLUSTER : null;
            case REPLICA:
                return this == REPLICA || this == REPLICA_UPDATED ? this : null;
            default:
                return null;
        }
    }

    /**
     * @return the state after an update by the operation, or null if it may not update this topic
     */
    public TopicState nextOnUpdate(OperationType operation) {
        switch (operation) {
            case APPLICATION:
                return this == FANOUT || this == REPLICA || this == REPLICA_UPDATED || isReference() ? null : APPLICATION;
            case FANOUT:
                return this == FANOUT ? this : null;
            case FILE_RECOVERY:
                return this == FILE || this == FILE_BLOCKED ? this : null;
            case CLUSTER_RECOVERY:
                return this == CLUSTER || this == APPLICATION ? this : null;
            case REPLICA:
                return this == REPLICA ? REPLICA_UPDATED : this == REPLICA_UPDATED ? this : null;
            default:
                return isReference() ? this : null;
        }
    }

    /**
     * @return whether the operation may remove a topic in this state
     */
    public boolean canBeRemovedBy(OperationType operation) {
        switch (operation) {
            case TOPIC_VIEW:
            case TOPIC_VIEW_IMMEDIATE:
                return isReference();
            case REPLICA:
                return this == REPLICA || this == REPLICA_UPDATED;
            default:
                return !isReference();
        }
    }

    /**
     * @return whether this is a reference topic state
     */
    public boolean isReference() {
        return this == REFERENCE || this == UNPUBLISHED_REFERENCE;
    }

    /**
     * @return whether this is the state of an unpublished reference topic
     */
    public boolean isUnpublishedReference() {
        return this == UNPUBLISHED_REFERENCE;
    }
}
