/*
 * Validates, stores and removes remote server definitions. Each accepted definition goes into the
 * in-memory map, the file store and the remote server manager, in that order, and removal undoes
 * all three. start replays the file store the same way. The methods that change servers are
 * synchronized, so a name check and its insert cannot interleave with another change, while
 * listing reads the concurrent map without the lock.
 */
package com.dortaria.diffusion.servers;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.persistence.file.RemoteServerFileStoreImpl;
import com.dortaria.repackaged.picocontainer.Startable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The remote servers of a standalone server, kept in the file store, from which {@link #start}
 * restores them, each with its link in the remote server manager. A definition needs a name not in
 * use and, unless it is an acceptor, an absolute URL.
 */
@ThreadSafe
public class RemoteServerServicesImpl implements RemoteServerServices, Startable {
    /**
     * Keyed by name; the skip list keeps keys sorted, which gives getRemoteServers its name order,
     * and it can be iterated while another thread changes it.
     */
    private final ConcurrentSkipListMap<String, RemoteServers.RemoteServer> theServers =
        new ConcurrentSkipListMap<>();
    private final RemoteServerFileStoreImpl theFileStore;
    private final RemoteServerManagerImpl theManager;

    /** Constructor. */
    public RemoteServerServicesImpl(RemoteServerFileStoreImpl fileStore, RemoteServerManagerImpl manager) {
        theFileStore = fileStore;
        theManager = manager;
    }

    @Override
    public synchronized void start() {
        theFileStore.restore(s -> {
            theServers.put(s.getName(), s);
            // Restored entries go in without the name and URL checks that createRemoteServer
            // makes.
            theManager.add((RemoteServerDefinition) s);
        });
    }

    @Override
    public void stop() {
        // Nothing to do.
    }

    @Override
    public synchronized CompletionStage<CreateRemoteServerResult> createRemoteServer(
        SessionDescription session, RemoteServerDefinition definition) {
        // Every check runs and adds its error, so one reply can report a bad name and a bad URL
        // together; an empty name is reported in place of the duplicate check.
        final List<ErrorReport> errors = new ArrayList<>();
        if (definition.getName().isEmpty()) {
            errors.add(new ErrorReport("Empty remote server name", 0, 0));
        }
        else if (theServers.containsKey(definition.getName())) {
            errors.add(new ErrorReport("Remote server '" + definition.getName() + "' already exists", 0, 0));
        }
        // The manager does not open a connection for an acceptor, so its URL is not checked.
        if (definition.getType() != RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR && !isUrl(definition.getUrl())) {
            errors.add(new ErrorReport("Invalid URL '" + definition.getUrl() + "'", 0, 0));
        }
        if (!errors.isEmpty()) {
            return completedFuture(new CreateRemoteServerResult(null, errors));
        }
        theServers.put(definition.getName(), definition);
        theFileStore.add(definition);
        theManager.add(definition);
        return completedFuture(new CreateRemoteServerResult(definition, List.of()));
    }

    @Override
    public List<RemoteServers.RemoteServer> getRemoteServers() {
        final List<RemoteServers.RemoteServer> servers = new ArrayList<>();
        // Each entry is a new copy carrying the manager's current link state and an empty
        // password, so stored passwords are not returned by this list.
        theServers.values().forEach(s ->
            servers.add(((RemoteServerDefinition) s).listed(theManager.getState(s.getName()))));
        return servers;
    }

    @Override
    public synchronized CompletionStage<Void> removeRemoteServer(SessionDescription session, String name) {
        // An unknown name leaves the file store and manager untouched and still completes
        // normally.
        if (theServers.remove(name) != null) {
            theFileStore.remove(name);
            theManager.remove(name);
        }
        return completedFuture(null);
    }

    private static boolean isUrl(String url) {
        try {
            final URI uri = new URI(url);
            return uri.isAbsolute() && uri.getHost() != null;
        }
        catch (URISyntaxException e) {
            return false;
        }
    }
}
