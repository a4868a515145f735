/*
 * Lets each session send service requests as messages and match the responses that come back. The
 * factory gives every client its own Wiring, which is also its ServiceLocator. A service
 * reference's call takes the next conversation id, records a pending entry, sends the request and
 * returns that entry's future. responseReceived later finds the entry by conversation id, removes
 * it and completes the future.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.ErrorReasonException;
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
        /**
         * Counter for conversation ids; incrementAndGet makes the first id 1.
         */
        private final AtomicLong conversations = new AtomicLong();
        /**
         * Requests awaiting a response, keyed by conversation id; in this class only
         * responseReceived removes entries.
         */
        private final Map<ConversationId, Pending> pending = new ConcurrentHashMap<>();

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
                // The entry is stored before sending, so a response that arrives at once still
                // finds it.
                pending.put(cid, new Pending(definition.getId(), response));
                client.send(new ServiceMessage(definition.getId(), cid, request));
                // Casting through the wildcard type is needed because Java rejects a direct cast
                // from CompletableFuture<Object> to CompletableFuture<R>.
                return (CompletableFuture<R>) (CompletableFuture<?>) response;
            };
        }

        /**
         * Completes the request of this wiring that the message answers: exceptionally for an
         * {@link ErrorReasonException} body.
         *
         * @return whether the message answered a request of this wiring
         */
        public boolean responseReceived(ServiceMessage message) {
            final ConversationId cid = message.getConversationId();
            final Pending request = cid == null ? null : pending.get(cid);
            // The service id must match too: with conversation 5 pending for service 59, a reply
            // for service 58 returns false and leaves the entry. The two-argument remove lets only
            // one of two concurrent replies complete the future.
            if (request == null || request.serviceId != message.getServiceId() || !pending.remove(cid, request)) {
                return false;
            }
            if (message.getBody() instanceof ErrorReasonException) {
                request.response.completeExceptionally((ErrorReasonException) message.getBody());
            }
            else {
                request.response.complete(message.getBody());
            }
            return true;
        }

        private record Pending(int serviceId, CompletableFuture<Object> response) {
        }
    }
}
