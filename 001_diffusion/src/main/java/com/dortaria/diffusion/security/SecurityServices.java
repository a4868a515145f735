package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

/**
 * Updates the security stores by script.
 */
public interface SecurityServices {

    /** @return the script's errors; the store changes only if there are none */
    CompletableFuture<ErrorReportList> updateSecurityStore(SessionDescription session, SecurityCommandScript script);

    /** @return the script's errors; the store changes only if there are none */
    CompletableFuture<ErrorReportList> updateSystemAuthenticationStore(
        SessionDescription session, SecurityCommandScript script);
}
