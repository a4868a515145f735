package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} for handling unsubscription control requests from clients.
 */
@Immutable
public final class UnsubscriptionControlService implements CommandService {

    private final ClientServices theClientServices;

    /**
     * Runtime permission sets that match the GlobalPermissions annotations on the two onRequest
     * methods.
     */
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SESSION_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);
    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SESSION_PERMISSIONS_FOR_BRIDGE =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

    /**
     * Constructor.
     *
     * @param clientServices Used to execute received subscription requests.
     */
    public UnsubscriptionControlService(ClientServices clientServices) {
        theClientServices = clientServices;
    }

    /**
     * Handles the receipt of a control unsubscription request from a client.
     *
     * @param unused the unused source client session
     * @param request the request to process
     * @param callback the callback that will pass the result of the operation to the client session
     */
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object unused, SubscriptionRequest request, CommandService.ServiceCallback<Void> callback) {
        // The permission check runs before the unsubscribe call; keep that order so a request is
        // acted on only after MODIFY_SESSION has been checked.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS);
        // The callback is bound to whatever unsubscribe reports, so the client sees that outcome
        // as the result of its request.
        callback.bind(theClientServices.unsubscribe(request));
    }

    @Override
    @SuppressWarnings("nls")
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    @SuppressWarnings("unchecked")
    @GlobalPermissions(GlobalPermission.MODIFY_SESSION)
    public void onRequest(Object unused, Object request, CommandService.ServiceCallback callback) {
        // This untyped entry point checks the permission set first and only then casts. A request
        // that is not a SubscriptionRequest fails with ClassCastException before the typed handler
        // runs.
        AccessControl.check(MODIFY_SESSION_PERMISSIONS_FOR_BRIDGE);
        onRequest(unused, (SubscriptionRequest) request, callback);
    }
}
