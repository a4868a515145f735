package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.sender.ServiceWiringFactory;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.message.ServiceMessage;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/** Wires each session to send service requests as messages and to take the responses that come back. */
@Immutable
public final class ServiceWiringFactoryImpl implements ServiceWiringFactory {
    @Override
    public ServiceWiring createServiceWiring(InternalClient client) {
        return new Wiring(client);
    }

    /** The wiring of one session: requests wait, by conversation, for their responses. */
    @ThreadSafe
    public static final class Wiring implements ServiceWiring, ServiceLocator {
        private final InternalClient client;
        private final AtomicLong conversations = new AtomicLong();
        private final Map<ConversationId, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();

        Wiring(InternalClient client) {
            this.client = client;
        }

        @Override
        public ServiceLocator getServiceLocator() {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <Q, R> ServiceReference<Q, R> obtainService(ServiceDefinition<Q, R> definition) {
            return request -> {
                final ConversationId cid = new ConversationId(conversations.incrementAndGet());
                final CompletableFuture<Object> response = new CompletableFuture<>();
                pending.put(cid, response);
                client.send(new ServiceMessage(definition.getId(), cid, request));
                return (CompletableFuture<R>) (CompletableFuture<?>) response;
            };
        }

        /** @return whether the message answered a request of this wiring, which it then completes */
        public boolean responseReceived(ServiceMessage message) {
            final CompletableFuture<Object> response =
                message.getConversationId() == null ? null : pending.remove(message.getConversationId());
            return response != null && response.complete(message.getBody());
        }
    }
}
