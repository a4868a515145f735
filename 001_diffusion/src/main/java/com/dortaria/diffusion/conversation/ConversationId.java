package com.dortaria.diffusion.conversation;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/** Identifies a conversation: a request and its response, or a stream of notifications. */
@Immutable
public final class ConversationId implements Serializable {
    private final long value;

    /** Constructor. */
    public ConversationId(long value) {
        this.value = value;
    }

    /** @return the conversation's number */
    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConversationId && ((ConversationId) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
