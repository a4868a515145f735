package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} implementation used to obtain the topic selections
 * described by a {@link GetSelectorsRequest}.
 * Permission globalPermission {@link GlobalPermission#VIEW_SESSION
 * VIEW_SESSION} is necessary to call this
 * command.
 */
@Immutable
public final class GetSelectorsService implements CommandService {

	/**
	 * The service keeps no state beyond this reference, so one instance can serve every request.
	 */
	private final ClientServices theClientServices;

	/**
	 * Constructor.
	 *
	 * @param clientServices the underlying {@link ClientServices}
	 */
	public GetSelectorsService(ClientServices clientServices) {
		theClientServices = clientServices;
	}

	private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
			ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

	/**
	 * onRequest.
	 * @param controlClient of sender
	 * @param request of type GetSelectorsRequest
	 * @param callback a ServiceCallback of type GetSelectorsResult
	 */
	@GlobalPermissions(GlobalPermission.VIEW_SESSION)
	public void onRequest(
			Object controlClient,
			GetSelectorsRequest request,
			ServiceCallback<GetSelectorsResult> callback) {
		// The permission check comes before the topic selections are read.
		AccessControl.check(REQUIRED_PERMISSIONS);
		// The result is bound to the callback, where the other services here call respond.
		callback.bind(theClientServices.getTopicSelections(request));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Untyped entry point; casts the request and delegates to the typed handler.
	 */
	@Override
	@GlobalPermissions(GlobalPermission.VIEW_SESSION)
	public void onRequest(Object controlClient, Object request, ServiceCallback callback) {
		// The check runs before the cast, so the permission is tested before the request's type
		// is.
		AccessControl.check(REQUIRED_PERMISSIONS);
		onRequest(controlClient, (GetSelectorsRequest) request, callback);
	}
}
