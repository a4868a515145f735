/*
 * Keeps two concurrent records of gateway clients: the set of known client keys, mirrored in the
 * file store, and a map from each key to the session that last registered it, held only in memory.
 * start reloads the known keys from the file store. Registration adds the key if it is new and
 * then records the session, and requests are forwarded over the registered session's own service
 * wiring. Adding and removing keys is synchronized with start so the set and the file store change
 * together, while lookups read the concurrent collections without locking.
 */
package com.dortaria.diffusion.gateway;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.persistence.file.GatewayClientFileStoreImpl;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * The gateway clients of a standalone server. Known clients are kept in the file store, from
 * which {@link #start} restores them; the session each registered is held while the server runs.
 */
@ThreadSafe
public class GatewayServicesImpl implements GatewayServices, Startable {
    /**
     * Changed only by start, add and removeClient, each of which holds this object's lock.
     */
    private final Set<GatewayClientKey> theKnownClients = ConcurrentHashMap.newKeySet();
    /**
     * Not persisted, so after a restart no client has a session until it registers again.
     */
    private final Map<GatewayClientKey, SessionId> theSessions = new ConcurrentHashMap<>();
    private final GatewayClientFileStoreImpl theFileStore;
    private final ClientSessions theClientSessions;

    /** Constructor. */
    public GatewayServicesImpl(GatewayClientFileStoreImpl fileStore, ClientSessions clientSessions) {
        theFileStore = fileStore;
        theClientSessions = clientSessions;
    }

    @Override
    public synchronized void start() {
        // Restored keys go straight into the set rather than through add, so they are not written
        // back to the store.
        theFileStore.restore(theKnownClients::add);
    }

    @Override
    public void stop() {
        // Nothing to do.
    }

    @Override
    public void sendToGatewayClient(
        GatewayClientRequest request, CommandService.ServiceCallback<GatewayResponse> callback) {
        final SessionId session = theSessions.get(request.getClientKey());
        // A key with no recorded session gives null here, and the instanceof check below rejects
        // null as well as a client of any other kind.
        final InternalClient client = session == null ? null : theClientSessions.getInternalClient(session);
        if (!(client instanceof ClientPackageInterface)) {
            callback.fail(ErrorReason.NO_SUCH_SESSION,
                "Gateway client " + request.getClientKey() + " has no registered session");
            return;
        }
        // The request's inner payload is sent through the gateway request service of the client's
        // own service wiring, and the resulting send is passed to the callback through bind.
        callback.bind(((ClientPackageInterface) client).getServiceWiring().getServiceLocator()
            .obtainService(CommonServices.GATEWAY_CLIENT_REQUEST).sendCommand(request.getRequest()));
    }

    @Override
    public CompletionStage<GatewayRegistrationResponse> registerClient(SessionDescription session, GatewayClient client) {
        // add runs first so that the response reports whether the key was unknown. Registering the
        // same key again replaces its earlier session.
        final boolean isNew = add(client.getKey());
        theSessions.put(client.getKey(), session.getSessionId());
        return completedFuture(new GatewayRegistrationResponse(isNew));
    }

    @Override
    public CompletionStage<Gateway.GatewayValidationResponse> validateClient(
        SessionDescription session, GatewayClientKey key, String configurationMode, String hash) {
        // Answers from the in-memory set alone, without reading the file store.
        return completedFuture(new Gateway.GatewayValidationResponse(theKnownClients.contains(key)));
    }

    @Override
    public List<GatewayClientKey> getClients() {
        // Sorting by the keys' string forms gives an order that does not depend on how the set
        // iterates.
        return theKnownClients.stream().sorted(Comparator.comparing(GatewayClientKey::toString))
            .collect(Collectors.toList());
    }

    @Override
    public CompletionStage<Void> createClientIfNotKnown(SessionDescription session, GatewayClientKey key) {
        add(key);
        return completedFuture(null);
    }

    @Override
    public synchronized CompletionStage<Void> removeClient(SessionDescription session, GatewayClientKey key) {
        // The session is dropped even for an unknown key. The store is written only when the set
        // actually held the key, so an unknown key causes no file write.
        theSessions.remove(key);
        if (theKnownClients.remove(key)) {
            theFileStore.remove(key.toString());
        }
        return completedFuture(null);
    }

    private synchronized boolean add(GatewayClientKey key) {
        // A duplicate key returns false before the store is written, so a key is stored only when
        // the set did not already hold it.
        if (!theKnownClients.add(key)) {
            return false;
        }
        theFileStore.add(key);
        return true;
    }
}
