/*
 * Adds a gateway client configuration on request. After checking CONTROL_SERVER, it asks the
 * shared GatewayServices to create a client for the given key unless one is already known. It then
 * binds the callback to the result of that call. The response type is Void, so the callback
 * carries no value.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Server side gateway client configuration management. Adds a gateway client configuration.
 *
 */
@Immutable
public final class RegisterGatewayClientService implements CommandService<GatewayClientKey, Void, SessionDescription> {
    /**
     * Changing gateway configuration needs CONTROL_SERVER. Keep this set and the annotation on
     * onRequest alike.
     */
    private static final ImmutableEnumSet CONTROL_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services handler
     */
    public RegisterGatewayClientService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    @Override
    public void onRequest(SessionDescription sessionDescription, GatewayClientKey clientKey,
        ServiceCallback<Void> serviceCallback) {
        AccessControl.check(CONTROL_PERMISSIONS);
        // Because the call goes through createClientIfNotKnown, a repeated request for an existing
        // key is left to that method rather than rejected here.
        serviceCallback.bind(theGatewayServices.createClientIfNotKnown(sessionDescription, clientKey));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
