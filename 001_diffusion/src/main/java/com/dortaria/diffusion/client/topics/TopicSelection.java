package com.dortaria.diffusion.client.topics;

/** A topic selection made by a session. */
public interface TopicSelection {
    /** Whether a selector was added or removed. */
    enum Type {
        /** The selector was added. */
        SELECT,
        /** The selector was removed. */
        DESELECT
    }
}
