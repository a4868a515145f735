package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

/**
 * Helpers for server-set properties.
 */
public final class ServerPropertyUtils {

    private ServerPropertyUtils() {
    }

    /**
     * @return the value of a topic's _CREATOR property for a topic the principal creates
     */
    public static String encodeCreator(AuthenticatedPrincipal principal) {
        return principal.getPrincipal();
    }
}
