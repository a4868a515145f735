package com.dortaria.diffusion.client.features.control.clients;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The system authentication configuration: principals, anonymous sessions and trusted session
 * properties.
 */
public interface SystemAuthenticationControl {

    /** What happens to an anonymous connection. */
    enum AnonymousConnectionAction {
        /** Accepted. */
        ALLOW,
        /** Refused. */
        DENY,
        /** Left to other authenticators. */
        ABSTAIN
    }

    /** The system authentication configuration. */
    interface SystemAuthenticationConfiguration {

        /** @return the principals */
        List<SystemPrincipal> getPrincipals();

        /** @return what happens to anonymous connections */
        AnonymousConnectionAction getAnonymousAction();

        /** @return the roles of anonymous sessions */
        Set<String> getRolesForAnonymousSessions();

        /** @return the validation of each trusted session property, by name */
        Map<String, SessionPropertyValidation> getTrustedClientProposedProperties();
    }

    /** A principal. */
    interface SystemPrincipal {

        /** @return the name */
        String getName();

        /** @return the roles */
        Set<String> getAssignedRoles();

        /** @return the principal that locks this one, or null */
        String getLockingPrincipal();
    }

    /** How a session property proposed by a client is validated. */
    interface SessionPropertyValidation {
    }
}
