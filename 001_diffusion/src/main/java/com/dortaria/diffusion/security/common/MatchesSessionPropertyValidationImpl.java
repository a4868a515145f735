/*
 * Keeps a regular expression as a session property validation. The code here only stores the
 * expression and prints it.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Accepts a proposed session property whose value matches a regular expression.
 */
@Immutable
public final class MatchesSessionPropertyValidationImpl
    implements SystemAuthenticationControl.SessionPropertyValidation, Serializable {

    private final String regex;

    /**
     * Constructor.
     */
    public MatchesSessionPropertyValidationImpl(String regex) {
        this.regex = regex;
    }

    @Override
    public String toString() {
        // For the expression [a-z]+ this gives "matches [a-z]+".
        return "matches " + regex;
    }
}
