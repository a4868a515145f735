package com.dortaria.diffusion.clients.services;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.services.clustering.GetSessionPropertiesClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommandService to obtain the session properties of a session by its
 * session id. If the session is not known to this server the request is
 * passed on to a peer. Global permission
 * {@link GlobalPermission#VIEW_SESSION VIEW_SESSION} is required to call
 * the command.
 */
@Immutable
public final class GetSessionPropertiesService implements CommandService {

	private static final Logger LOG = LoggerFactory.getLogger(GetSessionPropertiesService.class);
	private final ClientSessions clientSessions;
	private final GetSessionPropertiesClusteringStrategy remoteStrategy;

	/**
	 * Constructor.
	 * @param clientSessions client sessions
	 * @param remoteStrategy clustering strategy
	 */
	public GetSessionPropertiesService(
			ClientSessions clientSessions,
			GetSessionPropertiesClusteringStrategy remoteStrategy) {
		this.clientSessions = clientSessions;
		this.remoteStrategy = remoteStrategy;
	}

	private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
			ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

	@GlobalPermissions(GlobalPermission.VIEW_SESSION)
	public void onRequest(
			final Object controlClient,
			final GetSessionPropertiesRequest request,
			ServiceCallback<GetSessionPropertiesResult> callback) {
		AccessControl.check(REQUIRED_PERMISSIONS);
		final SessionId sessionId = request.getSessionId();
		// A null client means the session is not held by this server. The request then goes to a
		// peer rather than failing.
		final Client client = clientSessions.getClient(sessionId);
		if (client != null) {
			LOG.trace("{} - {}", controlClient, sessionId);
			// Only the properties named in the request are taken from the session.
			callback.respond(GetSessionPropertiesResult.createResult(
					client.getSessionProperties().getProperties(request.getRequiredProperties()))
			);
		}
		else {
			LOG.debug("{} - {} : No Session, attempting invocation on peer", controlClient, sessionId);
			// The callback is answered once the peer's future completes, with its result or its
			// failure.
			callback.bind(remoteStrategy.invokeOnPeer(request));
		}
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
		onRequest(controlClient, (GetSessionPropertiesRequest) request, callback);
	}
}
