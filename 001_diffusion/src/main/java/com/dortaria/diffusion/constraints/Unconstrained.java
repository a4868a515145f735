/*
 * A single shared update constraint that holds whatever topic, or none, is at the path; get
 * returns that one instance.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

/**
 * The constraint that always holds.
 */
public final class Unconstrained implements UpdateConstraint {

    private static final Unconstrained INSTANCE = new Unconstrained();

    private Unconstrained() {
    }

    /** @return the instance */
    public static UpdateConstraint get() {
        return INSTANCE;
    }

    /**
     * Swaps a deserialised copy for the shared instance, because ConstraintEvaluator recognises
     * constraints only by identity.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "Unconstrained";
    }
}
