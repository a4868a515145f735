/*
 * A command service whose doUpdate step, called through AbstractUpdateService, passes a security
 * script to SecurityServices.updateSecurityStore and returns the resulting errors.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Updates the security store by script.
 */
@ThreadSafe
public final class UpdateSecurityStoreService extends AbstractUpdateService {

    /**
     * Constructor.
     */
    public UpdateSecurityStoreService(SecurityServices securityServices) {
        super(securityServices);
    }

    @Override
    protected CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription session, SecurityServices securityServices, SecurityCommandScript command) {
        // With SecurityServicesImpl the returned future is already complete. With
        // ReplicationSecurityServicesImpl, a script that has no errors is also sent to the other
        // members.
        return securityServices.updateSecurityStore(session, command);
    }
}
