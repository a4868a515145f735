/*
 * Removes all subscriptions for the request's target by delegating to ClientServices after
 * checking the MODIFY_SESSION permission. The callback is bound to the returned Void future, so a
 * normal reply carries no value and a failed future fails the request.
 */
package com.dortaria.diffusion.clients.services;

import static com.dortaria.diffusion.client.types.GlobalPermission.MODIFY_SESSION;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check;

import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnsubscribeAllControlService implements CommandService {

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(MODIFY_SESSION);

    /**
     * Does the unsubscription itself; this class only checks and binds.
     */
    private final ClientServices theClientServices;

    /**
     * Constructor.
     *
     * @param clientServices The ClientServices.
     */
    public UnsubscribeAllControlService(
        ClientServices clientServices) {
        this.theClientServices = clientServices;
    }

    /**
     * The permission check is the only step before the work is handed to ClientServices.
     */
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(
        Object client,
        UnsubscribeAllControlRequest request,
        ServiceCallback<Void> callback) {

        check(REQUIRED_PERMISSIONS);
        callback.bind(theClientServices.unsubscribeAll(request));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Untyped entry point; casts the request and delegates.
     */
    @Override
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(Object client, Object request, ServiceCallback callback) {
        // Repeats the check done in the typed overload; a request of another type throws
        // ClassCastException at the cast.
        check(REQUIRED_PERMISSIONS);
        onRequest(client, (UnsubscribeAllControlRequest) request, callback);
    }
}
