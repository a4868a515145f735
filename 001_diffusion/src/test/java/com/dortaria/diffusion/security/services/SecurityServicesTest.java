/*
 * Runs security command scripts through the update services and checks the results three ways: as
 * reported errors, as the stored model, and as the answers the authorisation gives. Access checks
 * go through `AccessControl`, which holds a static authorisation. That authorisation is injected
 * before each test and cleared after it. The authorisation is built over the same security store
 * the scripts update, so a change becomes visible to the checks as soon as a script is applied.
 * Each test sets its current principal inside a try-with-resources block, which restores the
 * previous one on exit.
 */
package com.dortaria.diffusion.security.services;

import static com.dortaria.diffusion.client.types.PathPermission.READ_TOPIC;
import static com.dortaria.diffusion.client.types.PathPermission.UPDATE_TOPIC;
import static com.dortaria.diffusion.StandaloneWiring.call;
import static com.dortaria.diffusion.StandaloneWiring.principal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityServicesTest {

    private final SecurityStoreImpl securityStore = new SecurityStoreImpl();
    private final SystemAuthenticationStoreImpl authenticationStore = new SystemAuthenticationStoreImpl();
    private final SecurityServicesImpl services = new SecurityServicesImpl(securityStore, authenticationStore);
    /**
     * Built over `securityStore`, so path checks reflect whatever the scripts have stored.
     */
    private final Authorisation authorisation = new LoggingAuthorisationProvider().provide(securityStore);

    @BeforeEach
    void inject() {
        AccessControl.injectAuthorisation(authorisation);
    }

    @AfterEach
    void reset() {
        // Clearing the static authorisation keeps this test's store from affecting any later test.
        AccessControl.injectAuthorisation(null);
    }

    private ErrorReportList update(AbstractUpdateService service, String script) {
        return call(service, new SecurityCommandScript(script));
    }


    @Test
    void scriptGrantsRolesAndTheConfigurationShowsThem() {
        final ErrorReportList errors = update(new UpdateSecurityStoreService(services),
            "global admin VIEW_SECURITY\ninclude ops reader\n# readers\ndefault-path reader READ_TOPIC\n" +
            "path ops a UPDATE_TOPIC\nisolate secret\nlock admin root\nnamed-roles reader");
        assertEquals("[]", errors.getErrors().toString());

        // Viewing the configuration needs the VIEW_SECURITY permission the script gave admin.
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("p", "admin"))) {
            final SecurityControl.SecurityConfiguration configuration =
                call(new SecurityConfigurationService(securityStore), null);
            // Each role prints as its name, global permissions, default path permissions, path
            // permissions, included roles and locking principal. For example, admin has
            // [VIEW_SECURITY] and lock root.
            assertEquals("[admin [VIEW_SECURITY] [] {} [] root, ops [] [] {a=[UPDATE_TOPIC]} [reader] null, " +
                "reader [] [READ_TOPIC] {} [] null]", configuration.getRoles().toString());
            assertEquals(Set.of("reader"), configuration.getRolesForNamedSessions());
        }
        final AuthenticatedPrincipal ops = principal("o", "ops");
        // At "a/b", UPDATE_TOPIC comes from ops' permission on "a", which also applies below "a".
        // READ_TOPIC comes from the included reader role's default.
        assertTrue(authorisation.hasPathAccess(ops, ImmutableEnumSet.of(READ_TOPIC, UPDATE_TOPIC), "a/b"));
        assertFalse(authorisation.hasPathAccess(ops, ImmutableEnumSet.of(UPDATE_TOPIC), "b"));
        // Because "secret" is isolated, reader's default READ_TOPIC does not reach "secret/x".
        assertFalse(authorisation.hasPathAccess(ops, ImmutableEnumSet.of(READ_TOPIC), "secret/x"));
    }

    @Test
    void badScriptChangesNothingAndReportsEachLine() {
        final ErrorReportList errors = update(new UpdateSecurityStoreService(services),
            "global admin VIEW_SECURITY\nglobal admin FLY\nfrobnicate");
        assertEquals("[Unknown GlobalPermission 'FLY' at line 2 column 14, Unknown command 'frobnicate' at line 3 column 1]",
            errors.getErrors().toString());
        // The global assignments are still empty, so even the valid first line was not applied.
        assertTrue(securityStore.getModel().getGlobalAssignments().isEmpty());
    }

    @Test
    void principalWithoutPermissionIsDenied() {
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("p", "reader"))) {
            // The reader role has no VIEW_SECURITY, so viewing is denied. Applying a script is
            // denied as well.
            assertThrows(AccessDeniedException.class, () -> call(new SecurityConfigurationService(securityStore), null));
            assertThrows(AccessDeniedException.class,
                () -> update(new UpdateSecurityStoreService(services), "global reader VIEW_SECURITY"));
        }
    }

    @Test
    void systemAuthenticationScriptAndLocks() {
        // Adds alice as a principal with role ops, locked to root. It also denies anonymous
        // connections and sets two trusted client properties: "colour" limited to listed values
        // and "id" by a pattern.
        assertEquals("[]", update(new UpdateSystemAuthenticationStoreService(services),
            "principal alice ops\nlock alice root\nanonymous DENY\ntrust colour values red blue\n" +
            "trust id matches [0-9]+").getErrors().toString());
        // Gives admin the permissions bob needs below to change and view the system authentication
        // store.
        update(new UpdateSecurityStoreService(services), "global admin MODIFY_SECURITY VIEW_SECURITY");

        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("bob", "admin"))) {
            // alice is locked to root, and bob is not root, so her removal is refused. Her name
            // starts at column 18, after "remove-principal ".
            assertEquals("[Principal 'alice' is locked by another principal at line 1 column 18]",
                update(new UpdateSystemAuthenticationStoreService(services), "remove-principal alice")
                    .getErrors().toString());
            final SystemAuthenticationControl.SystemAuthenticationConfiguration configuration =
                call(new SystemAuthenticationConfigurationService(authenticationStore), null);
            assertEquals(SystemAuthenticationControl.AnonymousConnectionAction.DENY, configuration.getAnonymousAction());
            assertEquals("root", configuration.getPrincipals().get(0).getLockingPrincipal());
            // The "id" rule is kept as the matching pattern given in the script.
            assertEquals("matches [0-9]+", configuration.getTrustedClientProposedProperties().get("id").toString());
        }
    }
}
