/*
 * Keeps the set of values a session property may take as a validation. The code here only stores
 * the set and prints it.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Accepts a proposed session property whose value is one of a set.
 */
@Immutable
public final class ValuesSessionPropertyValidationImpl
    implements SystemAuthenticationControl.SessionPropertyValidation, Serializable {

    private final Set<String> values;

    /**
     * Constructor.
     */
    public ValuesSessionPropertyValidationImpl(Set<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // Uses the set's own toString, so a set of a and b gives "values [a, b]", listed in the
        // order the set iterates.
        return "values " + values;
    }
}
