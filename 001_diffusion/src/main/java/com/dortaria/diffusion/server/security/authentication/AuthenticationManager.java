package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.Reauthenticator;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse.Decision;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation.Validator;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;

import net.jcip.annotations.Immutable;

/**
 * Authenticates sessions by the authenticators that sessions registered, asked in the order they registered
 * through the {@link CommonServices#AUTHENTICATOR} service: the first to allow or deny decides; one that
 * abstains or fails leaves the decision to the next. An allowed session takes the roles and properties its
 * authenticator gives. When none decides, the rules of the system authentication store do. A named principal is
 * accepted if the store knows it and the credentials hold its password, and takes its roles. An
 * anonymous one (a null or empty name) is accepted only if the store allows anonymous sessions, and takes
 * the anonymous roles; either, given no roles, takes its default roles. An anonymous one that the store
 * denies or abstains on is refused. Of the proposed session properties, only those the store trusts, with a
 * value its rule accepts, are kept; a fixed ({@code $}) property never is, whichever authenticator decides.
 */
@Immutable
public final class AuthenticationManager implements Reauthenticator {
    private final SystemAuthenticationStore store;
    private final ControlRegistry controls;
    private final DefaultRolesImpl defaultRoles;

    /** Constructor. */
    public AuthenticationManager(SystemAuthenticationStore store, ControlRegistry controls,
        DefaultRolesImpl defaultRoles) {
        this.store = store;
        this.controls = controls;
        this.defaultRoles = defaultRoles;
    }

    @Override
    public CompletableFuture<Boolean> validateReauthenticate(ClientPackageInterface client, String principal,
        Credentials credentials, Map<String, String> proposedProperties) {
        final Map<String, String> properties = new HashMap<>(client.getSessionProperties().getAllProperties());
        properties.putAll(proposedProperties);
        final AuthenticationRequest request =
            new AuthenticationRequest(principal, credentials == null ? null : credentials.getPassword(), properties);
        return ask(controls.getHandlers(CommonServices.AUTHENTICATOR), 0, request).thenCompose(answer ->
            answer == null ? validateWithStore(client, principal, credentials, proposedProperties)
                : answer.decision() == Decision.ALLOW
                    ? changeIdentity(client, principal, answer.roles(), answer.properties(), (name, value) -> true)
                    : CompletableFuture.completedFuture(false));
    }

    /** @return the first answer that allows or denies, or null if every authenticator from the next abstains */
    private static CompletableFuture<AuthenticationResponse> ask(List<ClientPackageInterface> authenticators,
        int next, AuthenticationRequest request) {
        if (next == authenticators.size()) {
            return CompletableFuture.completedFuture(null);
        }
        return authenticators.get(next).getServiceWiring().getServiceLocator()
            .obtainService(CommonServices.AUTHENTICATOR).sendCommand(request).toCompletableFuture()
            .exceptionally(failure -> null).thenCompose(answer -> answer == null
                || answer.decision() == Decision.ABSTAIN ? ask(authenticators, next + 1, request)
                : CompletableFuture.completedFuture(answer));
    }

    private CompletableFuture<Boolean> validateWithStore(ClientPackageInterface client, String principal,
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
        final Map<String, Validator> trusted = model.getPropertyValidation().getValidators();
        return changeIdentity(client, principal, roles, proposedProperties,
            (name, value) -> accepts(trusted.get(name), value));
    }

    /** Gives the session the principal, the roles and those of the properties that are not fixed and accepted. */
    private CompletableFuture<Boolean> changeIdentity(ClientPackageInterface client, String principal,
        Set<String> roles, Map<String, String> properties, BiPredicate<String, String> accepted) {
        final Map<String, String> result = new HashMap<>(client.getSessionProperties().getAllProperties());
        properties.forEach((name, value) -> {
            if (!PropertyUtils.isFixedSessionProperty(name) && accepted.test(name, value)) {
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
