/*
 * Runs a security script against this server's security store or system authentication store and
 * returns the store's errors in an already-completed future. Both update methods lock the same
 * instance, so at most one script runs at a time, even across the two stores. The session argument
 * is not read here, which is why ReplicationSecurityServicesImpl can pass null when it replays a
 * script from another member.
 */
package com.dortaria.diffusion.security;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Runs update scripts against the stores of this server, one at a time.
 */
@ThreadSafe
public class SecurityServicesImpl implements SecurityServices {

    private final SecurityStore securityStore;
    private final SystemAuthenticationStore authenticationStore;

    /**
     * Constructor.
     */
    public SecurityServicesImpl(SecurityStore securityStore, SystemAuthenticationStore authenticationStore) {
        this.securityStore = securityStore;
        this.authenticationStore = authenticationStore;
    }

    @Override
    public synchronized CompletableFuture<ErrorReportList> updateSecurityStore(
        SessionDescription session, SecurityCommandScript script) {
        // The store runs the script on the calling thread while the lock is held. completedFuture
        // only wraps the result, so anything chained on the future runs after the update has
        // finished.
        return completedFuture(new ErrorReportList(securityStore.update(script.getScript())));
    }

    @Override
    public synchronized CompletableFuture<ErrorReportList> updateSystemAuthenticationStore(
        SessionDescription session, SecurityCommandScript script) {
        return completedFuture(new ErrorReportList(authenticationStore.update(script.getScript())));
    }
}
