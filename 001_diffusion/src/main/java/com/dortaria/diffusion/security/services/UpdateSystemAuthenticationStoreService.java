/*
 * A command service whose doUpdate step, called through AbstractUpdateService, passes a script to
 * SecurityServices.updateSystemAuthenticationStore and returns the resulting errors.
 */
package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Updates the system authentication store by script.
 */
@ThreadSafe
public final class UpdateSystemAuthenticationStoreService extends AbstractUpdateService {

    /**
     * Constructor.
     */
    public UpdateSystemAuthenticationStoreService(SecurityServices securityServices) {
        super(securityServices);
    }

    @Override
    protected CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription session, SecurityServices securityServices, SecurityCommandScript command) {
        // With SecurityServicesImpl the returned future is already complete. With
        // ReplicationSecurityServicesImpl, a script that has no errors is also run on the system
        // authentication store of the other members.
        return securityServices.updateSystemAuthenticationStore(session, command);
    }
}
