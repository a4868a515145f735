package com.dortaria.diffusion.server.security.authorisation.enforcement;

import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.NO_AUTHENTICATED_PRINCIPAL;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.ThreadSafe;

/**
 * Checks that the current principal holds permissions. Empty permissions and the server's own
 * calls ({@link CurrentPrincipal#NO_AUTHENTICATED_PRINCIPAL}) always pass; any other principal
 * is judged by the injected {@link Authorisation}, and is denied while none is injected.
 */
@ThreadSafe
public final class AccessControl {

    private static volatile Authorisation theAuthorisation;

    private AccessControl() {
    }

    /**
     * Sets the process-wide authorisation that decides checks.
     *
     * @param authorisation the authorisation
     */
    public static void injectAuthorisation(Authorisation authorisation) {
        theAuthorisation = authorisation;
    }

    /**
     * @param permissions the global permissions required
     * @throws AccessDeniedException if the current principal lacks one
     */
    public static void check(ImmutableEnumSet<GlobalPermission> permissions) {
        check(permissions, "", (a, p) -> a.hasGlobalAccess(p, permissions));
    }

    /**
     * @param permissions the path permissions required
     * @param path the topic path
     * @throws AccessDeniedException if the current principal lacks one at the path
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, String path) {
        check(permissions, " on " + path, (a, p) -> a.hasPathAccess(p, permissions, path));
    }

    private static void check(
            ImmutableEnumSet<?> permissions,
            String where,
            BiPredicate<Authorisation, AuthenticatedPrincipal> holds) {
        final AuthenticatedPrincipal principal = currentPrincipal();
        if (permissions.isEmpty() || principal == NO_AUTHENTICATED_PRINCIPAL) {
            return;
        }
        final Authorisation authorisation = theAuthorisation;
        if (authorisation == null || !holds.test(authorisation, principal)) {
            throw new AccessDeniedException(principal.getPrincipal() + " lacks " + permissions + where);
        }
    }

    /**
     * @param permissions the path permissions required
     * @param selector the topic selector
     * @throws AccessDeniedException if the current principal lacks one at a path prefix of the selector
     */
    public static void check(ImmutableEnumSet<PathPermission> permissions, InternalTopicSelector selector) {
        selector.forEachPathPrefix(prefix -> check(permissions, prefix));
    }

    /**
     * @param permissions the path permissions required
     * @param topic the topic, whose path is checked
     * @param unless when the current principal passes this, for example as the topic's owner,
     *        nothing is checked
     * @throws AccessDeniedException if the check fails
     */
    public static void check(
            ImmutableEnumSet<PathPermission> permissions,
            Topic topic,
            Predicate<AuthenticatedPrincipal> unless) {
        if (!unless.test(currentPrincipal())) {
            check(permissions, topic.getPath());
        }
    }
}
