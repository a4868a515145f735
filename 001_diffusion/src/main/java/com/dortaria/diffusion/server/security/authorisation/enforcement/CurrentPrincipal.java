package com.dortaria.diffusion.server.security.authorisation.enforcement;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

/**
 * The principal on whose behalf the current thread runs. A thread starts with
 * {@link #NO_AUTHENTICATED_PRINCIPAL}: the server acting for itself.
 */
public final class CurrentPrincipal {

    /** The principal of the server's own calls, which hold every permission. */
    public static final AuthenticatedPrincipal NO_AUTHENTICATED_PRINCIPAL = new AuthenticatedPrincipal() {
        @Override
        public String getPrincipal() {
            return "";
        }

        @Override
        public Set<String> getAssignedRoles() {
            return Collections.emptySet();
        }

        @Override
        public String toString() {
            return "no authenticated principal";
        }
    };

    private static final ThreadLocal<AuthenticatedPrincipal> CURRENT =
        ThreadLocal.withInitial(() -> NO_AUTHENTICATED_PRINCIPAL);

    private CurrentPrincipal() {
    }

    /**
     * @return the current thread's principal, never null
     */
    public static AuthenticatedPrincipal currentPrincipal() {
        return CURRENT.get();
    }

    /**
     * Makes a principal current until the result is closed.
     *
     * @param principal the principal
     * @return restores the previous principal when closed
     */
    public static RestoreAuthentication withAuthenticatedPrincipal(AuthenticatedPrincipal principal) {
        final AuthenticatedPrincipal previous = CURRENT.get();
        CURRENT.set(Objects.requireNonNull(principal));
        return () -> CURRENT.set(previous);
    }

    /**
     * Makes {@link #NO_AUTHENTICATED_PRINCIPAL} current until the result is closed.
     *
     * @return restores the previous principal when closed
     */
    public static RestoreAuthentication withNoAuthenticatedPrincipal() {
        return withAuthenticatedPrincipal(NO_AUTHENTICATED_PRINCIPAL);
    }

    /**
     * Restores the principal that was current before; closing throws nothing.
     */
    @FunctionalInterface
    public interface RestoreAuthentication extends AutoCloseable {
        @Override
        void close();
    }
}
