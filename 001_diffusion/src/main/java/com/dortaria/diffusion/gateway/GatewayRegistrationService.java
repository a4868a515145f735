/*
 * Handles a gateway registration command. It checks that the caller holds REGISTER_HANDLER, asks
 * the shared GatewayServices to register the described client for the requesting session, and
 * binds the callback to whatever that call returns. The service keeps no state beyond the
 * GatewayServices reference given at construction.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Gateway registration.
 *
 */
@Immutable
public final class GatewayRegistrationService
    implements CommandService<GatewayClient, GatewayRegistrationResponse, SessionDescription> {
    /**
     * Permission set checked on every registration. It names the same permission as the annotation
     * on onRequest, so change both together.
     */
    private static final ImmutableEnumSet REGISTER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services
     */
    public GatewayRegistrationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    @Override
    public void onRequest(SessionDescription sessionDescription, GatewayClient request,
        ServiceCallback<GatewayRegistrationResponse> serviceCallback) {
        AccessControl.check(REGISTER_PERMISSIONS);
        // Runs only once the check has returned. The callback is bound to the result of
        // registerClient instead of being given a response built here.
        serviceCallback.bind(theGatewayServices.registerClient(sessionDescription, request));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
