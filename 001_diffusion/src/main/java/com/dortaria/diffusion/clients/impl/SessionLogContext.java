package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;

import org.slf4j.MDC;

/** Runs code as a session: the session is the current principal and its id is in the log context. */
final class SessionLogContext {
    private static final String SESSION = "session";

    private SessionLogContext() {
    }

    /** @return restores the previous principal and log context when closed */
    static RestoreAuthentication withAuthenticatedPrincipalAndSessionLogContext(ClientPackageInterface client) {
        final String previous = MDC.get(SESSION);
        MDC.put(SESSION, client.getClientID());
        final RestoreAuthentication restore = CurrentPrincipal.withAuthenticatedPrincipal(client);
        return () -> {
            restore.close();
            if (previous == null) {
                MDC.remove(SESSION);
            }
            else {
                MDC.put(SESSION, previous);
            }
        };
    }
}
