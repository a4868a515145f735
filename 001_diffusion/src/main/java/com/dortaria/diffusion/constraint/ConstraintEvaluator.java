package com.dortaria.diffusion.constraint;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.constraints.NoTopicConstraint;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;

import net.jcip.annotations.Immutable;

/**
 * Decides whether update constraints hold.
 */
@Immutable
public final class ConstraintEvaluator {

    /**
     * @param constraint the constraint
     * @param topic the topic at the path, null if there is none
     * @return whether the constraint holds
     * @throws IllegalArgumentException for a constraint of an unknown kind
     */
    public boolean isSatisfied(UpdateConstraint constraint, UniversalTopic topic) {
        if (constraint == Unconstrained.get()) {
            return true;
        }
        if (constraint == NoTopicConstraint.get()) {
            return topic == null;
        }
        throw new IllegalArgumentException("Unknown constraint " + constraint);
    }
}
