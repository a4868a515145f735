package com.dortaria.diffusion.security.authorisation.model;

import java.util.Set;

/**
 * A principal whose identity has been established, with the roles it was assigned.
 */
public interface AuthenticatedPrincipal {

    /**
     * @return the principal's name
     */
    String getPrincipal();

    /**
     * @return the roles assigned to the principal
     */
    Set<String> getAssignedRoles();
}
