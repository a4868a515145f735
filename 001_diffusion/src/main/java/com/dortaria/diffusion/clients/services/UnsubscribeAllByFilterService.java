/*
 * Removes all subscriptions from the sessions that match a filter, by delegating to ClientServices
 * after checking the MODIFY_SESSION permission. The callback is bound to the returned future, so
 * it is answered with a count or with parser errors for the filter when that future completes.
 */
package com.dortaria.diffusion.clients.services;

import static com.dortaria.diffusion.client.types.GlobalPermission.MODIFY_SESSION;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl.check;

import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnsubscribeAllByFilterService implements CommandService {

    private static final ImmutableEnumSet REQUIRED_PERMISSIONS = ImmutableEnumSet.of(MODIFY_SESSION);

    /**
     * Does the filtered unsubscription; this class adds only the check, the cast and the binding.
     */
    private final ClientServices theClientServices;

    /**
     * Constructor.
     *
     * @param clientServices The ClientServices.
     */
    public UnsubscribeAllByFilterService(
        ClientServices clientServices) {
        this.theClientServices = clientServices;
    }

    /**
     * The method returns at once, and the callback follows the future's outcome later.
     */
    @GlobalPermissions(MODIFY_SESSION)
    public void onRequest(
        Object client,
        UnsubscribeAllByFilterRequest request,
        ServiceCallback<CountOrParserErrors> callback) {

        check(REQUIRED_PERMISSIONS);
        callback.bind(theClientServices.unsubscribeAllByFilter(request));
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
        // Both overloads call check, so an untyped call checks twice; a request of another type
        // throws ClassCastException.
        check(REQUIRED_PERMISSIONS);
        onRequest(client, (UnsubscribeAllByFilterRequest) request, callback);
    }
}
