package com.dortaria.diffusion.control.registration;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The parameters of an authenticator registration.
 */
@Immutable
public final class AuthenticatorRegistrationParameters implements Serializable {

    private final String name;

    /**
     * @param name the authenticator name
     */
    public AuthenticatorRegistrationParameters(String name) {
        this.name = name;
    }

    /** @return the authenticator name */
    public String getName() {
        return name;
    }
}
