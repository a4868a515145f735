package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactories;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistry;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

/**
 * Command service to attach or clear a session properties listener.
 * <p>
 * A request naming the required properties registers a listener under the
 * request's conversation id, using a notification sender suited to the
 * client's protocol version. A request without required properties
 * deregisters the session's listener.
 */
public final class SessionPropertiesListenerRegistrationService implements CommandService {

	private final SessionPropertiesListenerRegistry registry;
	private final SessionEventSenderFactories senderFactories;
	private final OneWayServiceLocator serviceLocator;

	/**
	 * Constructor.
	 *
	 * @param registry the session properties listener registry
	 * @param senderFactories the factory for creating a suitable notification sender
	 * @param serviceLocator the one way service locator
	 */
	public SessionPropertiesListenerRegistrationService(
			SessionPropertiesListenerRegistry registry,
			SessionEventSenderFactories senderFactories,
			OneWayServiceLocator serviceLocator) {
		this.registry = registry;
		this.senderFactories = senderFactories;
		this.serviceLocator = serviceLocator;
	}

	/**
	 * Both permissions are needed whether the request registers or deregisters.
	 */
	private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
			ImmutableEnumSet.of(
					GlobalPermission.VIEW_SESSION,
					GlobalPermission.REGISTER_HANDLER
			);

	@GlobalPermissions({GlobalPermission.REGISTER_HANDLER,
			GlobalPermission.VIEW_SESSION})
	public void onRequest(
			final InternalClient client,
			final SessionPropertiesListenerRegistrationRequest command,
			ServiceCallback<Void> callback) {
		AccessControl.check(REQUIRED_PERMISSIONS);
		InternalSessionId sessionId = client.getSessionId();
		// Null, not an empty set, signals deregistration. An empty set still registers a listener.
		Set<String> requestedProperties = command.getRequestedProperties();
		if (requestedProperties != null) {
			ConversationId cid = command.getConversationId();
			// The sender factory is picked by the client's protocol version, so notifications
			// match what that client understands. The registry is given the callback and answers
			// it.
			registry.register(sessionId, cid, requestedProperties,
					senderFactories
							.getFactory(client.getProtocolVersion())
							.create(cid, client, serviceLocator),
					callback);
		}
		else {
			// Deregistration uses only the session id, so it removes the session's listener
			// whichever conversation registered it.
			registry.deregister(sessionId);
			callback.respond(null);
		}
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
	public void onRequest(Object client, Object command, ServiceCallback callback) {
		// The check runs before the casts, so the permission is tested before the argument types
		// are.
		AccessControl.check(REQUIRED_PERMISSIONS);
		onRequest((InternalClient) client, (SessionPropertiesListenerRegistrationRequest) command, callback);
	}
}
