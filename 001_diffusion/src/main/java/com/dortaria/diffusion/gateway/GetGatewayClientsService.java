/*
 * Answers a request for the list of gateway clients. It checks VIEW_SERVER, reads the clients from
 * the shared GatewayServices and responds at once with them wrapped in a GatewayClientList. The
 * request carries no payload, hence the Void input type.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Get gateway clients.
 *
 */
@Immutable
public final class GetGatewayClientsService implements CommandService<Void, GatewayClientList, SessionDescription> {
    /**
     * Viewing the list needs only VIEW_SERVER, matching the annotation on onRequest.
     */
    private static final ImmutableEnumSet VIEW_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services handler
     */
    public GetGatewayClientsService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    @Override
    public void onRequest(SessionDescription sessionDescription, Void nothing,
        ServiceCallback<GatewayClientList> serviceCallback) {
        AccessControl.check(VIEW_PERMISSIONS);
        // Unlike the other gateway services here, this one calls respond directly with a response
        // built from what getClients returns at the moment of the call.
        serviceCallback.respond(new GatewayClientList(theGatewayServices.getClients()));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
