package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ServiceMessageHandler;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Passes the service messages of sessions on: a response to the session's wiring, a request to the
 * command service of its service id, whose response, or failure as an {@link ErrorReasonException}
 * body, goes back in the request's conversation; an ErrorReasonException the service throws fails
 * with its reason. A request with no conversation is answered by nothing.
 */
@Immutable
public final class ServerServiceRegistry implements ServiceMessageHandler {
    private static final I18nLogger LOG = I18nLogger.getLogger(ServerServiceRegistry.class);

    private final ServiceImplementations services;

    /** Constructor. */
    public ServerServiceRegistry(ServiceImplementations services) {
        this.services = services;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void handleServiceMessage(ClientPackageInterface client, Consumer<Message> sender, ServiceMessage message) {
        if (client.getServiceWiring() instanceof ServiceWiringFactoryImpl.Wiring
            && ((ServiceWiringFactoryImpl.Wiring) client.getServiceWiring()).responseReceived(message)) {
            return;
        }
        final ServiceCallback<Object> callback = new Reply(sender, message.getServiceId(), message.getConversationId());
        final CommandService service = services.get(message.getServiceId());
        if (service == null) {
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, "Unknown service " + message.getServiceId());
            return;
        }
        try {
            service.onRequest(client, message.getBody(), callback);
        }
        catch (AccessDeniedException e) {
            callback.fail(ErrorReason.ACCESS_DENIED, e.getMessage());
        }
        catch (ErrorReasonException e) {
            callback.fail(e.getErrorReason(), e.getMessage());
        }
        catch (RuntimeException e) {
            LOG.warn("SERVICE_REQUEST_FAILED", message.getServiceId(), client, e);
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.toString());
        }
    }

    /** Sends the reply to one request back to its session. */
    private static final class Reply implements ServiceCallback<Object> {
        private final Consumer<Message> sender;
        private final int serviceId;
        private final ConversationId cid;

        Reply(Consumer<Message> sender, int serviceId, ConversationId cid) {
            this.sender = sender;
            this.serviceId = serviceId;
            this.cid = cid;
        }

        @Override
        public void respond(Object response) {
            if (cid != null) {
                sender.accept(new ServiceMessage(serviceId, cid, response));
            }
        }

        @Override
        public void fail(ErrorReason reason, String description) {
            respond(new ErrorReasonException(reason, description));
        }
    }
}
