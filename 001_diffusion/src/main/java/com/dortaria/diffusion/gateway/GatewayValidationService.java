/*
 * Handles a gateway client validation command. After checking REGISTER_HANDLER, it unpacks the
 * request into client key, configuration mode and hash, and passes these with the session to the
 * shared GatewayServices. The callback is bound to the result of validateClient, which supplies
 * the Gateway.GatewayValidationResponse.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Gateway client validation.
 *
 */
@Immutable
public final class GatewayValidationService
    implements CommandService<GatewayValidationRequest, Gateway.GatewayValidationResponse, SessionDescription> {
    /**
     * Same REGISTER_HANDLER permission as registration. Keep it matched to the annotation on
     * onRequest.
     */
    private static final ImmutableEnumSet REGISTER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services
     */
    public GatewayValidationService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    @Override
    public void onRequest(SessionDescription sessionDescription, GatewayValidationRequest request,
        ServiceCallback<Gateway.GatewayValidationResponse> serviceCallback) {
        AccessControl.check(REGISTER_PERMISSIONS);
        // Only these three fields of the request are handed on, not the request itself. A field
        // added to the request has no effect until it is also passed here.
        serviceCallback.bind(theGatewayServices.validateClient(sessionDescription, request.getClientKey(),
            request.getConfigurationMode(), request.getHash()));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
