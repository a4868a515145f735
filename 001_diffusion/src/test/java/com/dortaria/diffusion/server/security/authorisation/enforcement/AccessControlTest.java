/*
 * Checks AccessControl.check against a stubbed authorisation and a principal made current through
 * CurrentPrincipal. Before each test the operator stub is injected into AccessControl and the
 * operator principal is made current. The returned restore handle is kept so the after-each hook
 * can close it and then clear the authorisation. The one test shows that a nested
 * withNoAuthenticatedPrincipal scope lets a check through that the stub would refuse, and that
 * closing the scope brings the refusal back.
 */
package com.dortaria.diffusion.server.security.authorisation.enforcement;

import static com.dortaria.diffusion.client.types.GlobalPermission.CONTROL_SERVER;
import static com.dortaria.diffusion.client.types.GlobalPermission.VIEW_SERVER;
import static com.dortaria.diffusion.client.types.PathPermission.READ_TOPIC;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

class AccessControlTest {

    /** Role "operator" holds VIEW_SERVER, and READ_TOPIC below "a". */
    private static final Authorisation OPERATOR_ROLE = new Authorisation() {
        @Override
        public boolean hasGlobalAccess(AuthenticatedPrincipal p, ImmutableEnumSet<GlobalPermission> required) {
            // containsAll means any required set made only of VIEW_SERVER passes, so
            // ImmutableEnumSet.of(CONTROL_SERVER) is refused even for an operator.
            return p.getAssignedRoles().contains("operator") && Set.of(VIEW_SERVER).containsAll(required);
        }

        @Override
        public boolean hasPathAccess(AuthenticatedPrincipal p, ImmutableEnumSet<PathPermission> required, String path) {
            // The prefix test needs the slash, so "a/x" passes but the path "a" itself does not.
            return p.getAssignedRoles().contains("operator") && path.startsWith("a/") &&
                Set.of(READ_TOPIC).containsAll(required);
        }
    };

    private static final AuthenticatedPrincipal OPERATOR = new AuthenticatedPrincipal() {
        @Override
        public String getPrincipal() {
            return "ops";
        }

        @Override
        public Set<String> getAssignedRoles() {
            return Set.of("operator");
        }
    };

    /**
     * Handle from the before-each scope; closing it in the after-each hook ends the operator's
     * authentication for the next test.
     */
    private CurrentPrincipal.RestoreAuthentication restore;

    @BeforeEach
    void actAsOperator() {
        AccessControl.injectAuthorisation(OPERATOR_ROLE);
        restore = CurrentPrincipal.withAuthenticatedPrincipal(OPERATOR);
    }

    @AfterEach
    void restore() {
        restore.close();
        AccessControl.injectAuthorisation(null);
    }

    @Test
    void serverOwnCallsPassUntilRestored() {
        // Inside this scope no principal is authenticated, so the check passes for CONTROL_SERVER
        // even though OPERATOR_ROLE never grants it.
        try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
            assertDoesNotThrow(() -> AccessControl.check(ImmutableEnumSet.of(CONTROL_SERVER)));
        }
        // The nested scope has closed, so the operator is current again and the stub refuses
        // CONTROL_SERVER.
        assertThrows(AccessDeniedException.class, () -> AccessControl.check(ImmutableEnumSet.of(CONTROL_SERVER)));
    }
}
