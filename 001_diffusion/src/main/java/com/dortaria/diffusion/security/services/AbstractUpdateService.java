/*
 * Base for security update command services. Each request is checked for the MODIFY_SECURITY
 * global permission, then handed to the subclass's doUpdate along with the shared
 * SecurityServices, and the future it returns is bound to the caller's callback. onRequest is
 * final, so a subclass can change only the update itself, not the permission check or how the
 * reply is delivered.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
abstract class AbstractUpdateService
        implements CommandService<SecurityCommandScript, ErrorReportList, SessionDescription> {

    /**
     * Immutable set passed to the runtime check in onRequest; it matches the GlobalPermissions
     * annotation on that method.
     */
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SECURITY);

    /**
     * Shared by every request and passed to each doUpdate call rather than read by subclasses
     * directly.
     */
    private final SecurityServices theSecurityServices;

    AbstractUpdateService(final SecurityServices securityServices) {
        theSecurityServices = securityServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SECURITY)
    public final void onRequest(
            final SessionDescription session,
            final SecurityCommandScript command,
            final ServiceCallback<ErrorReportList> callback) {

        // Runs before doUpdate so that the update is only started after the permission check.
        AccessControl.check(MODIFY_SECURITY_PERMISSIONS);
        // The callback is bound to the returned future rather than answered here, so the reply
        // follows whenever the asynchronous update completes with its error report list.
        callback.bind(doUpdate(session, theSecurityServices, command));
    }

    /**
     * Called on the request path after the permission check; it must return a future that
     * completes with the errors found while applying the script.
     */
    protected abstract CompletableFuture<ErrorReportList> doUpdate(
            SessionDescription session,
            SecurityServices securityServices,
            SecurityCommandScript command);

    @Override
    public final String toString() {
        // Reports the concrete subclass's simple name, not this abstract class's name.
        return getClass().getSimpleName();
    }
}
