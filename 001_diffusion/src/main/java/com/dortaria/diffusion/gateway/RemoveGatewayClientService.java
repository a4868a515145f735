/*
 * Removes a gateway client configuration on request. After checking CONTROL_SERVER, it asks the
 * shared GatewayServices to remove the client with the given key for the requesting session, then
 * binds the callback to the result. It mirrors the service that adds configurations, with the same
 * permission and a Void response.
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
 * Server side gateway client configuration management. Remove a gateway client configuration.
 *
 */
@Immutable
public final class RemoveGatewayClientService implements CommandService<GatewayClientKey, Void, SessionDescription> {
    /**
     * Removal needs the same CONTROL_SERVER permission as adding a client. Keep this set and the
     * annotation on onRequest alike.
     */
    private static final ImmutableEnumSet CONTROL_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services handler
     */
    public RemoveGatewayClientService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    @Override
    public void onRequest(SessionDescription sessionDescription, GatewayClientKey clientKey,
        ServiceCallback<Void> serviceCallback) {
        AccessControl.check(CONTROL_PERMISSIONS);
        // Reached only once the check has returned. What happens for an unknown key is decided by
        // removeClient, not here.
        serviceCallback.bind(theGatewayServices.removeClient(sessionDescription, clientKey));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
