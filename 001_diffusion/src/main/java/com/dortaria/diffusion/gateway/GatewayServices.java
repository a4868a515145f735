package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * The known gateway clients and the sessions they registered. Callers check permissions.
 */
public interface GatewayServices {

    /** Passes a request to the session a gateway client registered, and its response to the callback. */
    void sendToGatewayClient(GatewayClientRequest request, CommandService.ServiceCallback<GatewayResponse> callback);

    /** Records the session as the client's, adding the client to the known clients if need be. */
    CompletionStage<GatewayRegistrationResponse> registerClient(SessionDescription session, GatewayClient client);

    /** @return whether the client is known */
    CompletionStage<Gateway.GatewayValidationResponse> validateClient(
        SessionDescription session, GatewayClientKey key, String configurationMode, String hash);

    /** @return the known clients, in key order */
    List<GatewayClientKey> getClients();

    /** Adds a client to the known clients, if it is not there. */
    CompletionStage<Void> createClientIfNotKnown(SessionDescription session, GatewayClientKey key);

    /** Removes a client from the known clients; an unknown key is ignored. */
    CompletionStage<Void> removeClient(SessionDescription session, GatewayClientKey key);
}
