/*
 * Builds an Authorisation that grants every permission to the server's own calls
 * (NO_AUTHENTICATED_PRINCIPAL) and otherwise asks the security store's model whether the
 * principal's assigned roles grant the permissions, either globally or at a path. It calls
 * getModel on every check rather than holding one model, and it logs each refusal at debug level
 * before returning it.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.NO_AUTHENTICATED_PRINCIPAL;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides the {@link Authorisation} that judges principals by their roles in the security store
 * and logs each refusal at debug level.
 */
@ThreadSafe
public final class LoggingAuthorisationProvider extends ProviderAdapter {

    private static final I18nLogger LOG = I18nLogger.getLogger(LoggingAuthorisationProvider.class);

    /**
     * @param store the security store
     * @return the authorisation
     */
    public Authorisation provide(SecurityStore store) {
        return new Authorisation() {
            @Override
            public boolean hasGlobalAccess(
                AuthenticatedPrincipal principal, ImmutableEnumSet<GlobalPermission> permissions) {
                // The identity test short-circuits, so the server's own calls never reach the
                // store and are never logged.
                return principal == NO_AUTHENTICATED_PRINCIPAL ||
                    logged(store.getModel().hasGlobalAccess(principal.getAssignedRoles(), permissions),
                        principal, permissions, "");
            }

            @Override
            public boolean hasPathAccess(
                AuthenticatedPrincipal principal, ImmutableEnumSet<PathPermission> permissions, String path) {
                // The path goes to the model as given; the model canonicalises it, and the " at "
                // text is only for the log.
                return principal == NO_AUTHENTICATED_PRINCIPAL ||
                    logged(store.getModel().hasPathAccess(principal.getAssignedRoles(), permissions, path),
                        principal, permissions, " at " + path);
            }
        };
    }

    /**
     * Returns granted unchanged so it can wrap the store's answer, logging only denials: the name,
     * roles, permissions and where, which is empty for global checks.
     */
    private static boolean logged(boolean granted, AuthenticatedPrincipal principal, Object permissions, String where) {
        if (!granted) {
            LOG.debug("SECURITY_ACCESS_DENIED", principal.getPrincipal(), principal.getAssignedRoles(), permissions, where);
        }
        return granted;
    }
}
