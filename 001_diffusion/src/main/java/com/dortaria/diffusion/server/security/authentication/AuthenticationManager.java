package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.Reauthenticator;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation.Validator;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Authenticates sessions by the rules of the system authentication store. A named principal is
 * accepted if the store knows it and the credentials hold its password, and takes its roles. An
 * anonymous one (a null or empty name) is accepted only if the store allows anonymous sessions, and takes
 * the anonymous roles; either, given no roles, takes its default roles. An anonymous one that the store
 * denies or abstains on is refused, as no other authenticator decides. Of the proposed session
 * properties, only those the store trusts, with a value its rule accepts, are kept; a fixed
 * ({@code $}) property never is.
 */
@Immutable
public final class AuthenticationManager implements Reauthenticator {
    private final SystemAuthenticationStore store;
    private final DefaultRolesImpl defaultRoles;

    /** Constructor. */
    public AuthenticationManager(SystemAuthenticationStore store, DefaultRolesImpl defaultRoles) {
        this.store = store;
        this.defaultRoles = defaultRoles;
    }

    @Override
    public CompletableFuture<Boolean> validateReauthenticate(ClientPackageInterface client, String principal,
        Credentials credentials, Map<String, String> proposedProperties) {
        final SystemAuthenticationModel model = store.getModel();
        final Set<String> roles;
        if (principal == null || principal.isEmpty()) {
            if (model.getAnonymousAction() != AnonymousConnectionAction.ALLOW) {
                return CompletableFuture.completedFuture(false);
            }
            roles = model.getRolesForAnonymousSessions();
        }
        else {
            final Principal known = model.getPrincipals().get(principal);
            if (known == null || credentials == null || !known.hasPassword(credentials.getPassword())) {
                return CompletableFuture.completedFuture(false);
            }
            roles = known.getRoles();
        }
        final Map<String, String> result = new HashMap<>(client.getSessionProperties().getAllProperties());
        final Map<String, Validator> trusted = model.getPropertyValidation().getValidators();
        proposedProperties.forEach((name, value) -> {
            if (!PropertyUtils.isFixedSessionProperty(name) && accepts(trusted.get(name), value)) {
                result.put(name, value);
            }
        });
        result.put("$Principal", principal == null ? "" : principal);
        result.put("$Roles", PropertyUtils.setToString(defaultRoles.rolesOf(principal, roles)));
        client.changeIdentity(result);
        return CompletableFuture.completedFuture(true);
    }

    private static boolean accepts(Validator validator, String value) {
        if (validator instanceof Validator.SetValidator) {
            return ((Validator.SetValidator) validator).getSet().contains(value);
        }
        return validator instanceof Validator.RegexValidator
            && value.matches(((Validator.RegexValidator) validator).getRegex());
    }
}
