package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * Registers a session event listener to the receiving server.
 * The outcome is reported to the callback as an ErrorReportList.
 * Permissions needed to call this command:
 * Global permission {@link GlobalPermission#REGISTER_HANDLER REGISTER_HANDLER}
 * and {@link GlobalPermission#VIEW_SESSION VIEW_SESSION} are required when
 * registering any session event listener.
 */
public final class SessionEventListenerRegistrationService implements CommandService {

	private final SessionEventServices theSessionEventServices;

	/**
	 * Constructor.
	 * @param sessionEventServices the underlying sessionEventServices
	 */

	public SessionEventListenerRegistrationService(
			SessionEventServices sessionEventServices) {
		theSessionEventServices = sessionEventServices;
	}

	/**
	 * Both permissions are required. Keep this set in step with the annotations on both onRequest
	 * methods.
	 */
	private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
			ImmutableEnumSet.of(
					GlobalPermission.VIEW_SESSION,
					GlobalPermission.REGISTER_HANDLER
			);

	@GlobalPermissions({GlobalPermission.REGISTER_HANDLER,
			GlobalPermission.VIEW_SESSION})
	public void onRequest(
			InternalClient client,
			SessionEventListenerRegistrationRequest request,
			ServiceCallback<ErrorReportList> callback) {
		AccessControl.check(REQUIRED_PERMISSIONS);
		// The callback is handed on rather than answered here. SessionEventServices reports the
		// outcome as an ErrorReportList, possibly after this method returns.
		theSessionEventServices.registerListener(client, request, callback);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Untyped entry point; casts the arguments and delegates to the typed handler.
	 */
	@Override
	@GlobalPermissions({GlobalPermission.REGISTER_HANDLER,
			GlobalPermission.VIEW_SESSION})
	public void onRequest(Object client, Object request, ServiceCallback callback) {
		// The check runs before the casts, so the permission is tested before the argument types
		// are.
		AccessControl.check(REQUIRED_PERMISSIONS);
		onRequest((InternalClient) client, (SessionEventListenerRegistrationRequest) request, callback);
	}
}
