/*
 * Answers a request for the system authentication configuration by reading one model from the
 * store and converting it into a response. Each stored principal becomes a system principal
 * holding its name, roles and optional locking principal. Each session property validator becomes
 * either a permitted-values or a regex-match validation under the same property name. The
 * anonymous-session action and the roles for anonymous sessions are copied from the model
 * unchanged. The caller must hold VIEW_SECURITY.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.common.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationImpl;
import com.dortaria.diffusion.security.common.SystemPrincipalImpl;
import com.dortaria.diffusion.security.common.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Service to retrieve the current system authentication configuration.
 *
 */
@ThreadSafe
public class SystemAuthenticationConfigurationService
        implements CommandService<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration, Object> {

    /**
     * Matches the GlobalPermissions annotation on onRequest and is checked at runtime there.
     */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

    /**
     * Source of the system authentication model; it is read again on every request and nothing is
     * cached here.
     */
    private final SystemAuthenticationStore theStore;

    /**
     * Constructor.
     *
     * @param store the {@code SystemAuthenticationStore}
     */
    public SystemAuthenticationConfigurationService(final SystemAuthenticationStore store) {
        theStore = store;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public void onRequest(
        final Object requestingSession,
        final Void command,
        final ServiceCallback<SystemAuthenticationControl.SystemAuthenticationConfiguration> callback) {

        // Placed before the store is read so that the model is only fetched after the permission
        // check.
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);

        final SystemAuthenticationModel model = theStore.getModel();

        // Used only to size the list; the loop below calls getPrincipals again on the same model.
        final Collection<Principal> principals = model.getPrincipals().values();
        final List<SystemAuthenticationControl.SystemPrincipal> systemPrincipals =
                new ArrayList<>(principals.size());
        // One entry is added per principal, in the iteration order of the principals map, which
        // this code does not sort.
        for (Principal principal : model.getPrincipals().values()) {
            // A principal without a locking principal is passed null, because the Optional is
            // unwrapped with orElse(null).
            systemPrincipals.add(
                new SystemPrincipalImpl(
                    principal.getName(),
                    principal.getRoles(),
                    principal.getLockingPrincipal().orElse(null)));
        }

        // Maps each session property name to the validator that restricts values proposed for it.
        final Map<String, PropertyValidation.Validator> properties =
                model.getPropertyValidation().getValidators();

        // Presized to the validator count because each validator yields exactly one entry under
        // its own key.
        final Map<String, SystemAuthenticationControl.SessionPropertyValidation> trustedClientProposedProperties =
            new HashMap<>(properties.size());

        properties.forEach((key, value) -> {
            // A set validator becomes a values validation listing the values it allows.
            if (value instanceof PropertyValidation.Validator.SetValidator) {
                trustedClientProposedProperties.put(
                    key,
                    new ValuesSessionPropertyValidationImpl(
                        ((PropertyValidation.Validator.SetValidator) value).getSet()));
            }
            else {
                // Every other validator is treated as a regex validator and reported as a matches
                // validation carrying its pattern.
                trustedClientProposedProperties.put(
                    key,
                    new MatchesSessionPropertyValidationImpl(
                        ((PropertyValidation.Validator.RegexValidator) value).getRegex()));
            }
        });

        // The reply is sent before onRequest returns, because no step here is asynchronous.
        callback.respond(
            new SystemAuthenticationConfigurationImpl(
                systemPrincipals,
                model.getAnonymousAction(),
                model.getRolesForAnonymousSessions(),
                trustedClientProposedProperties));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
