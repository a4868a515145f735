package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

/**
 * The constraint that no topic exists at the path.
 */
public final class NoTopicConstraint implements UpdateConstraint {

    private static final NoTopicConstraint INSTANCE = new NoTopicConstraint();

    private NoTopicConstraint() {
    }

    /** @return the instance */
    public static UpdateConstraint get() {
        return INSTANCE;
    }

    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "NoTopic";
    }
}
