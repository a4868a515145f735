/*
 * An immutable value for the system authentication configuration. It holds the principals, the
 * action taken for anonymous connections, the roles given to anonymous sessions, and a validation
 * for each session property that a trusted client may propose. Each getter returns the reference
 * the constructor received.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The system authentication configuration.
 */
@Immutable
public final class SystemAuthenticationConfigurationImpl
    implements SystemAuthenticationControl.SystemAuthenticationConfiguration, Serializable {

    private final List<SystemPrincipal> principals;
    private final AnonymousConnectionAction anonymousAction;
    private final Set<String> anonymousRoles;
    /**
     * Keyed by session property name. Each value is a validation, such as
     * MatchesSessionPropertyValidationImpl, which holds a regular expression, or
     * ValuesSessionPropertyValidationImpl, which holds a set of permitted values.
     */
    private final Map<String, SessionPropertyValidation> properties;

    /**
     * Constructor.
     */
    public SystemAuthenticationConfigurationImpl(List<SystemPrincipal> principals,
        AnonymousConnectionAction anonymousAction, Set<String> anonymousRoles,
        Map<String, SessionPropertyValidation> properties) {
        this.principals = principals;
        this.anonymousAction = anonymousAction;
        this.anonymousRoles = anonymousRoles;
        this.properties = properties;
    }

    @Override
    public List<SystemPrincipal> getPrincipals() {
        return principals;
    }

    @Override
    public AnonymousConnectionAction getAnonymousAction() {
        return anonymousAction;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return anonymousRoles;
    }

    /**
     * The interface fixes the getter's name, and it returns the properties map unchanged.
     */
    @Override
    public Map<String, SessionPropertyValidation> getTrustedClientProposedProperties() {
        return properties;
    }
}
