/*
 * Checks that a gateway client request reaches the session that registered the client, and that
 * the session's answer completes it. The test adds directories, a file-backed gateway client store
 * and the gateway services to the container that StandaloneWiring provides, and connects one
 * session. That session registers a client key, and then a GET_STATUS request for that key goes
 * through the request service. A service message standing in for the session's response is fed
 * into that session's service wiring. The test then checks that the request's callback received
 * the status text.
 */
package com.dortaria.diffusion.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.StandaloneWiring;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.server.v4.ServiceWiringFactoryImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.persistence.file.GatewayClientFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.server.start.DirectoriesImpl;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A request for a gateway client goes to the session it registered, and the session's response
 * answers it.
 */
class GatewayForwardingTest extends StandaloneWiring {

    /**
     * JUnit creates a new temporary directory for each test, and the bootstrap configuration below
     * uses it as the server home.
     */
    @TempDir
    Path home;

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void requestIsPassedToTheRegisteredSessionAndItsResponseReturned() {
        // Registers directories rooted at the temporary home, with no extra properties, before any
        // component that is built from them is requested.
        pico.addComponent(new DirectoriesImpl(new BootstrapConfig(home, new Properties())));
        // These are registered by class, so the container builds them and wires their constructors
        // only when they are first requested.
        pico.addComponent(GatewayClientFileStoreImpl.class).addComponent(GatewayClientPersistenceSerialiser.class)
            .addComponent(GatewayServicesImpl.class).addComponent(GatewayRegistrationService.class)
            .addComponent(GatewayClientRequestService.class);
        // This one session plays the gateway: it registers the client here and is sent the
        // forwarded request below.
        final ClientSession gateway = connect("gateways");
        final GatewayClientKey key = new GatewayClientKey("adapter", "a1");
        // The registration's callback is a Reply, which throws on failure, so a refused
        // registration fails the test at this point.
        pico.getComponent(GatewayRegistrationService.class).onRequest(gateway, new GatewayClient(key), new Reply<>());

        // The reply stays empty until the response message below reaches the session's wiring.
        // That message carries the request service's id and conversation 1, which the test relies
        // on being the conversation that the forwarded request opened.
        final Reply<GatewayResponse> reply = new Reply<>();
        ((CommandService) pico.getComponent(GatewayClientRequestService.class)).onRequest(gateway,
            new GatewayClientRequest(key, new GatewayRequest(GatewayRequest.Type.GET_STATUS, "")), reply);
        ((ServiceWiringFactoryImpl.Wiring) ((ClientPackageInterface) gateway).getServiceWiring()).responseReceived(
            new ServiceMessage(CommonServices.GATEWAY_CLIENT_REQUEST.getId(), new ConversationId(1),
                new GatewayResponse("running")));
        // The content must be the exact text that the session sent back.
        assertEquals("running", reply.response.getContent());
    }

    /** Records the response. */
    private static final class Reply<R> implements CommandService.ServiceCallback<R> {
        /**
         * Stays null until respond is called, so a missing response makes the assertion throw
         * NullPointerException.
         */
        private R response;

        @Override
        public void respond(R r) {
            response = r;
        }

        @Override
        public void fail(ErrorReason reason, String description) {
            // Turns any failure into a test failure that shows the reason and the description.
            throw new AssertionError(reason + ": " + description);
        }
    }
}
