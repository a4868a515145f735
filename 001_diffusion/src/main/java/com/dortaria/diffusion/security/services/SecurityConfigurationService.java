/*
 * Answers a request for the whole security configuration by taking the security model from the
 * store once and turning it into a response. Every role name found as a key in the global
 * assignments, default path assignments, path assignments or role hierarchy becomes one role
 * entry, filled from each map with an empty default where the role is absent there. The default
 * anonymous roles, default named roles and isolated paths are copied straight from the model. The
 * caller must hold VIEW_SECURITY.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.security.common.SecurityConfigurationImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Service to retrieve the current security configuration.
 *
 */
@ThreadSafe
public final class SecurityConfigurationService
        implements CommandService<Void, SecurityControl.SecurityConfiguration, Object> {

    /**
     * Matches the GlobalPermissions annotation on onRequest and is checked at runtime there.
     */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

    /**
     * Source of the security model; it is read again on every request and nothing from it is kept
     * in this service.
     */
    private final SecurityStore theStore;

    /**
     * Create a new instance of the service.
     *
     * @param store the security store
     */
    public SecurityConfigurationService(final SecurityStore store) {
        theStore = store;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public void onRequest(
        final Object session,
        final Void command,
        final ServiceCallback<SecurityControl.SecurityConfiguration> callback) {

        // Placed before the store is read so that the model is only fetched after the permission
        // check.
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);

        // All the maps below come from this single model object rather than from separate getModel
        // calls.
        final SecurityModel model = theStore.getModel();

        final Map<String, ImmutableEnumSet<GlobalPermission>> globalAssignments = model.getGlobalAssignments();
        final Map<String, ImmutableEnumSet<PathPermission>> defaultPathAssignments = model.getDefaultPathAssignments();
        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> pathAssignments =
            model.getPathAssignments();
        final Map<String, Set<String>> roleRelations = model.getRoleHierarchy().getRoleRelations();
        // Lock relations supply no role names: a role that appears only here is left out of the
        // response, and a role missing here gets a null locking principal.
        final Map<String, String> lockRelations = model.getRolesToLockingPrincipals();

        // Names from the four key sets are merged, sorted and deduplicated, so each role appears
        // once in String natural order; for example keys {b, a} and {a, C} give C, a, b, since
        // upper case sorts first.
        final List<SecurityControl.Role> roles =
            Stream.of(
                globalAssignments.keySet().stream(),
                defaultPathAssignments.keySet().stream(),
                pathAssignments.keySet().stream(),
                roleRelations.keySet().stream())
                .flatMap(Functions.identity())
                .sorted()
                .distinct()
                .map(roleName -> new RoleImpl(
                    roleName,
                    globalAssignments.getOrDefault(roleName, ImmutableEnumSet.empty()),
                    defaultPathAssignments.getOrDefault(roleName, ImmutableEnumSet.empty()),
                    pathAssignments.getOrDefault(roleName, Collections.emptyMap()),
                    roleRelations.getOrDefault(roleName, ImmutableSet.empty()),
                    lockRelations.get(roleName)))
                .collect(Collectors.toList());

        // The reply is sent before onRequest returns, because no step here is asynchronous.
        callback.respond(new SecurityConfigurationImpl(
            model.getDefaultAnonymousRoles(),
            model.getDefaultNamedRoles(),
            roles,
            model.getIsolatedPaths()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
