package com.dortaria.diffusion.usage.provider;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The usage provider's session with the collector that its configuration names, connected with the configured
 * principal and password when a send needs it; a send that fails, or goes unanswered for the retry period, drops
 * the connection.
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

    /** @return completes when the collector has taken the snapshot; fails if it could not */
    public CompletableFuture<Void> send(UsageSnapshot snapshot) {
        final ClientConnection connection;
        try {
            connection = connect();
        }
        catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        return connection.<Void>request(CommonServices.USAGE_SNAPSHOT.getId(), snapshot)
            .orTimeout(theConfig.getRetry(), MILLISECONDS).whenComplete((done, failure) -> {
                if (failure != null) {
                    close(connection, false);
                }
            });
    }

    private synchronized ClientConnection connect() throws IOException {
        if (isClosed) {
            throw new IOException("closed");
        }
        if (theConnection == null) {
            theConnection = ClientConnection.connect(theConfig.getHost(), theConfig.getPort(),
                theConfig.getCredentials().getPrincipal(), theConfig.getCredentials().getPassword(), Map.of(), 0L,
                message -> { });
        }
        return theConnection;
    }

    /** Closes the session with the collector, if any, and keeps the link from connecting until opened. */
    public synchronized void close() {
        isClosed = true;
        close(theConnection, true);
    }

    private synchronized void close(ClientConnection connection, boolean orderly) {
        if (connection != null && connection == theConnection) {
            theConnection = null;
            try {
                if (orderly) {
                    connection.close();
                }
                else {
                    connection.drop();
                }
            }
            catch (IOException e) {
                // The connection had dropped.
            }
        }
    }
}
