package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.replication.streams.inbound.SendSerialisedObjectService;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.types.ErrorReportList;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

/**
 * The security services of a server in a cluster. They update this server's stores, as those of
 * a standalone server do; with configuration replication on, a script that updates a store here
 * without errors is run on the same store of the other members, through {@link #replaceLocal}.
 */
public final class ReplicationSecurityServicesImpl extends SecurityServicesImpl
    implements ReplaceableReplicableServices<ReplicationSecurityServicesImpl.StoreScript> {
    private static final String SERVICE = "securityStores";
    private static final String SECURITY = "security";
    private static final String SYSTEM_AUTHENTICATION = "systemAuthentication";

    private final SendSerialisedObjectService theReplication;

    /**
     * @param securityStore the security store
     * @param authenticationStore the system authentication store
     * @param replication the replication of configuration
     */
    public ReplicationSecurityServicesImpl(SecurityStore securityStore, SystemAuthenticationStore authenticationStore,
        SendSerialisedObjectService replication) {
        super(securityStore, authenticationStore);
        theReplication = replication;
        replication.register(SERVICE, (store, script) -> replaceLocal((StoreScript) script));
    }

    @Override
    public CompletableFuture<ErrorReportList> updateSecurityStore(
        SessionDescription session, SecurityCommandScript script) {
        return replicated(SECURITY, script, super.updateSecurityStore(session, script));
    }

    @Override
    public CompletableFuture<ErrorReportList> updateSystemAuthenticationStore(
        SessionDescription session, SecurityCommandScript script) {
        return replicated(SYSTEM_AUTHENTICATION, script, super.updateSystemAuthenticationStore(session, script));
    }

    private CompletableFuture<ErrorReportList> replicated(
        String store, SecurityCommandScript script, CompletableFuture<ErrorReportList> update) {
        return update.thenApply(errors -> {
            if (errors.getErrors().isEmpty()) {
                theReplication.send(SERVICE, store, new StoreScript(store, script.getScript()));
            }
            return errors;
        });
    }

    /** Runs the script that another member ran on the same store here. */
    @Override
    public void replaceLocal(StoreScript update) {
        final SecurityCommandScript script = new SecurityCommandScript(update.script());
        if (SECURITY.equals(update.store())) {
            super.updateSecurityStore(null, script);
        }
        else {
            super.updateSystemAuthenticationStore(null, script);
        }
    }

    /** A store is never removed, so there is nothing to do. */
    @Override
    public void removeLocal(String store) {
    }

    /**
     * A script run on a store.
     *
     * @param store the name of the store
     * @param script the script
     */
    public record StoreScript(String store, String script) implements Serializable {
    }
}
