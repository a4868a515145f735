package com.dortaria.diffusion.usage.provider;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The usage provider's link to the collector that its usage configuration names: a session of the collector,
 * connected with the configured principal and password, that takes the provider's snapshots to the collector's
 * {@code USAGE_SNAPSHOT} service. It connects at the first send after it opens, and again after a send fails or
 * goes unanswered for the retry period, which drops the connection.
 */
@ThreadSafe
public final class UsageProviderLink {
    private final UsageProviderConfig theConfig;
    @GuardedBy("this")
    private ClientConnection theConnection;
    @GuardedBy("this")
    private boolean isClosed;

    /** @param config the provider configuration */
    public UsageProviderLink(UsageProviderConfig config) {
        theConfig = config;
    }

    /** Lets the link connect. */
    public synchronized void open() {
        isClosed = false;
    }

    /**
     * Sends a snapshot to the collector, connecting first if the link is not connected.
     *
     * @return completes when the collector has stored the snapshot; fails if the link is closed, the collector is
     *         away or refuses the provider, or does not answer within the retry period
     */
    public CompletableFuture<Void> send(UsageSnapshot snapshot) {
        final ClientConnection connection;
        try {
            connection = connect();
        }
        catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        return connection.<Void>request(CommonServices.USAGE_SNAPSHOT.getId(), snapshot)
            .orTimeout(theConfig.getRetry(), MILLISECONDS)
            .whenComplete((done, failure) -> {
                if (failure != null) {
                    drop(connection);
                }
            });
    }

    private synchronized ClientConnection connect() throws IOException {
        if (isClosed) {
            throw new IOException("The usage provider link is closed");
        }
        if (theConnection == null) {
            final UsageCollectorConfig credentials = theConfig.getCredentials();
            theConnection = ClientConnection.connect(theConfig.getHost(), theConfig.getPort(),
                credentials.getPrincipal(), credentials.getPassword(), Map.of(), 0L, message -> { });
        }
        return theConnection;
    }

    private synchronized void drop(ClientConnection connection) {
        if (theConnection == connection) {
            theConnection = null;
        }
        try {
            connection.drop();
        }
        catch (IOException e) {
            // It is dropped.
        }
    }

    /** Closes the session with the collector, if connected, and keeps the link from connecting until opened. */
    public synchronized void close() {
        isClosed = true;
        if (theConnection != null) {
            try {
                theConnection.close();
            }
            catch (IOException e) {
                // The connection had dropped.
            }
            theConnection = null;
        }
    }
}
