package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;

import net.jcip.annotations.Immutable;

/** Tells a session of a topic it selects: its subscription with its value, a value, a delta, or its unsubscription. */
@Immutable
public final class TopicMessage implements Message {
    /** What happened to the topic. */
    public enum Type {
        /** The session was subscribed; the message carries the current value, if any. */
        SUBSCRIPTION,
        /** The topic has a new value. */
        VALUE,
        /** The topic has a new value, reached by a delta. */
        DELTA,
        /** The session was unsubscribed. */
        UNSUBSCRIPTION
    }

    private final Type type;
    private final String path;
    private final TopicLoadMessage value;

    /** Constructor; {@code value} may be null. */
    public TopicMessage(Type type, String path, TopicLoadMessage value) {
        this.type = type;
        this.path = path;
        this.value = value;
    }

    /** @return what happened to the topic */
    public Type getType() {
        return type;
    }

    /** @return the topic's path */
    public String getPath() {
        return path;
    }

    /** @return the value for the session's protocol, or null for none */
    public TopicLoadMessage getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TopicMessage[" + type + ", " + path + "]";
    }
}
