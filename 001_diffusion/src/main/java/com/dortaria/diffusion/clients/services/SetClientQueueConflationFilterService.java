package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFilterClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Command Service to set queue conflation for the sessions selected by a filter.
 */
@Immutable
public final class SetClientQueueConflationFilterService implements CommandService {

	private final SessionIndex sessionIndex;
	private final ClientSessions clientSessions;

	private final SessionFilterClusteringStrategy remoteStrategy;

	/**
	 * Constructor.
	 * @param sessionIndex the index
	 * @param clientSessions the client sessions index
	 * @param remoteStrategy strategy
	 */
	public SetClientQueueConflationFilterService(
			SessionIndex sessionIndex,
			ClientSessions clientSessions,
			SessionFilterClusteringStrategy remoteStrategy
	) {
		this.sessionIndex = sessionIndex;
		this.clientSessions = clientSessions;
		this.remoteStrategy = remoteStrategy;
	}

	/**
	 * MODIFY_SESSION rather than VIEW_SESSION, because this service changes the selected sessions.
	 */
	private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
			ImmutableEnumSet.of(GlobalPermission.MODIFY_SESSION);

	@GlobalPermissions(GlobalPermission.MODIFY_SESSION)
	public void onRequest(
			final Object caller,
			final SetClientQueueConflationFilterRequest command,
			ServiceCallback<CountOrParserErrors> callback
	) {
		AccessControl.check(REQUIRED_PERMISSIONS);
		final Query<SessionProperties> query;
		try {
			// Remote sessions are left out of the local query. Peers handle their own sessions
			// through remoteStrategy, so a session is not counted both here and there.
			query = sessionIndex.parseQueryExcludingRemote(command.getFilter());
		}
		catch (ParserException pqe) {
			callback.respond(new CountOrParserErrors(pqe.getErrors()));
			return;
		}

		// Peers are asked before the local update runs, so both proceed together.
		CompletableFuture<Integer> remoteResult = remoteStrategy.invokeSessionFilterService(
				CommonServices.SET_CLIENT_CONFLATION_FILTER,
				command);

		// distinct stops a session selected twice from being set and counted twice. Each client's
		// conflation is set as it passes through the stream. A session that closed after the
		// query has no client left and is skipped.
		long localCount =
				sessionIndex.evaluateClientSessionsToStream(query)
						.distinct()
						.map(SessionDescription::getSessionId)
						.map(clientSessions::getInternalClient)
						.filter(Objects::nonNull)
						.peek(client -> client.setConflation(command.getConflate()))
						// counts a client for each selected session that is still open
						.count();

		// The total is the peer count plus the local count. Math.toIntExact throws
		// ArithmeticException if the local count exceeds the int range. No response is sent until
		// the peers finish, and a failure of theirs is the reply.
		callback.bind(remoteResult.thenApply(remoteCount ->
				new CountOrParserErrors(remoteCount + Math.toIntExact(localCount))
		));
	}

	/**
	 * Untyped entry point; casts the request and delegates to the typed handler.
	 */
	@Override
	@GlobalPermissions(GlobalPermission.MODIFY_SESSION)
	public void onRequest(Object caller, Object command, ServiceCallback callback) {
		// The check runs before the cast, so the permission is tested before the request's type
		// is.
		AccessControl.check(REQUIRED_PERMISSIONS);
		onRequest(caller, (SetClientQueueConflationFilterRequest) command, callback);
	}
}
