/*
 * Checks that a server control service refuses a principal whose roles lack the permission it
 * needs. The test writes a one-line script into the security store through the security services,
 * builds a logging authorisation from that store, and injects it into AccessControl's shared
 * static slot. It then sends the request while an authenticated principal is current. The
 * after-each hook clears that slot so no other test class inherits this store's rules.
 */
package com.dortaria.diffusion.server.control.services;

import static com.dortaria.diffusion.StandaloneWiring.principal;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The permissions of the server control services, judged by the security store; a refused request
 * reaches neither the licence loader nor the control registry.
 */
class ControlServicesTest {

    private final SecurityStoreImpl store = new SecurityStoreImpl();

    @AfterEach
    void reset() {
        AccessControl.injectAuthorisation(null);
    }

    @Test
    void requestsWithoutTheirPermissionsAreRefused() {
        // The script grants role "handler" only REGISTER_HANDLER, and join() waits for the update
        // so the authorisation below is built from the changed store.
        new SecurityServicesImpl(store, new SystemAuthenticationStoreImpl())
            .updateSecurityStore(null, new SecurityCommandScript("global handler REGISTER_HANDLER")).join();
        AccessControl.injectAuthorisation(new LoggingAuthorisationProvider().provide(store));
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("h", "handler"))) {
            // The one-byte body and null arguments are enough because the assertion only needs the
            // permission check to throw for the "handler" role.
            assertThrows(AccessDeniedException.class, () -> new ReplaceLicenceService(null)
                .onRequest(null, IBytes.toIBytes(new byte[1]), null));
        }
    }
}
