package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServices;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * De-registers a session event listener from the receiving server.
 * Permissions needed to call this command:
 * Global permission {@link GlobalPermission#REGISTER_HANDLER REGISTER_HANDLER}
 * and {@link GlobalPermission#VIEW_SESSION VIEW_SESSION} are required when
 * deregistering any session event listener.
 */
public final class SessionEventListenerDeregistrationService implements CommandService {

	private final SessionEventServices theSessionEventServices;

	/**
	 * Constructor.
	 * @param sessionEventServices the underlying sessionEventServices
	 */
	public SessionEventListenerDeregistrationService(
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
			ConversationId cid,
			ServiceCallback<Void> callback) {
		AccessControl.check(REQUIRED_PERMISSIONS);
		// The listener is keyed by the calling session's own id together with the conversation id.
		theSessionEventServices.deregisterListener(
				client.getSessionId(), cid);
		// Responds with null once deregistration returns, because the Void result carries no data.
		callback.respond(null);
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
	public void onRequest(Object client, Object cid, ServiceCallback callback) {
		// The check runs before the casts, so the permission is tested before the argument types
		// are.
		AccessControl.check(REQUIRED_PERMISSIONS);
		onRequest((InternalClient) client, (ConversationId) cid, callback);
	}
}
