/*
 * Checks a caller's global permission for a gateway client request, then passes the request and
 * its callback to the shared GatewayServices, which answers the callback. Requests whose type
 * reports needsUpdatePermission need CONTROL_SERVER. Every other request needs only VIEW_SERVER.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Command services for client requests through a gateway.
 *
 */
@Immutable
public final class GatewayClientRequestService implements
    CommandService<GatewayClientRequest, GatewayResponse, SessionDescription> {

    /**
     * Checked for requests whose type does not need update permission. It must name the same
     * permission as the VIEW_SERVER annotation on checkReadPermissions.
     */
    private static final ImmutableEnumSet READ_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
    /**
     * Checked for requests whose type needs update permission. Keep it in step with the
     * CONTROL_SERVER annotation on checkUpdatePermissions.
     */
    private static final ImmutableEnumSet UPDATE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final GatewayServices theGatewayServices;

    /**
     * Constructor.
     *
     * @param gatewayServices gateway services
     */
    public GatewayClientRequestService(GatewayServices gatewayServices) {
        theGatewayServices = gatewayServices;
    }

    @Override
    public void onRequest(SessionDescription sessionDescription, GatewayClientRequest clientRequest,
        CommandService.ServiceCallback<GatewayResponse> serviceCallback) {
        // Exactly one of the two checks runs, chosen by the request type, so a read-only request
        // never demands CONTROL_SERVER.
        if (clientRequest.getRequest().getType().needsUpdatePermission()) {
            checkUpdatePermissions();
        }
        else {
            checkReadPermissions();
        }
        // Reached only after the chosen check returns. The callback is handed on here rather than
        // answered.
        theGatewayServices.sendToGatewayClient(clientRequest, serviceCallback);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    private static void checkReadPermissions() {
        AccessControl.check(READ_PERMISSIONS);
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    private static void checkUpdatePermissions() {
        AccessControl.check(UPDATE_PERMISSIONS);
    }
}
