/*
 * Answers a session fetch request: it parses the request's filter, asks cluster peers to run the
 * same request, selects the matching local sessions, and responds once the peers' result has been
 * merged with the local one. A filter that fails to parse is answered at once with the parser
 * errors, and no peer is asked. Local matches are de-duplicated, ordered by start time and reduced
 * to the requested properties, and the one Merger instance links the peer call to the final merge.
 */
package com.dortaria.diffusion.clients.services;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.services.clustering.SessionFetchClusteringStrategy;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Command service that fetches the properties of the sessions selected by a
 * filter, merging local results with those of cluster peers.
 */
@Immutable
public final class SessionFetchService implements CommandService {

	/**
	 * Orders local matches by the value of each session's "$StartTime" property.
	 */
	private static final Comparator<Client> SESSION_COMPARATOR = Comparator.comparing(
			client -> client
					.getSessionProperties()
					.getProperty("$StartTime"));

	private final SessionIndex theSessionIndex;
	private final SessionFetchClusteringStrategy theClusteringStrategy;

	/**
	 * Constructor.
	 *
	 * @param sessionIndex the sessionIndex to use
	 * @param clusteringStrategy the clusteringStrategy to use
	 */
	public SessionFetchService(
			SessionIndex sessionIndex,
			SessionFetchClusteringStrategy clusteringStrategy) {
		theSessionIndex = sessionIndex;
		theClusteringStrategy = clusteringStrategy;
	}

	private static final ImmutableEnumSet REQUIRED_PERMISSIONS =
			ImmutableEnumSet.of(GlobalPermission.VIEW_SESSION);

	@GlobalPermissions(GlobalPermission.VIEW_SESSION)
	public void onRequest(
			final Object session,
			final SessionFetchQuery request,
			ServiceCallback<SessionFetchQueryResult> callback) {
		AccessControl.check(REQUIRED_PERMISSIONS);
		final String filter = request.getFilter();
		final Query<SessionProperties> query;
		try {
			// May throw ParserException, which is answered below instead of being propagated.
			query = theSessionIndex.parseQuery(filter);
		}
		catch (ParserException e) {
			// Returning here means no peer call is made and no local sessions are evaluated for an
			// unparseable filter.
			callback.respond(new SessionFetchQueryResult(e.getErrors()));
			return;
		}
		
		SessionFetchQueryResult.Merger merger = new SessionFetchQueryResult.Merger(request);

		// Peers are asked before the local sessions are evaluated, and the same merger is given to
		// the peer call and to finalise below.
		CompletableFuture<SessionFetchQueryResult> clusterFuture = theClusteringStrategy.invokeOnPeers(request, merger);

		final Set<String> requestedProperties = request.getRequestedProperties();
		// distinct drops a session that the index yields more than once, so it is listed only once
		// in the local result.
		List<SessionFetchQueryResult.SessionInfo> selected =
				theSessionIndex.evaluateClientsToStream(query)
					.distinct()
					.sorted(SESSION_COMPARATOR)
					.map(s -> createSessionInfo(s, requestedProperties))
					.collect(Collectors.toList());

		// Hands the local matches and their count to the request, which builds the local result
		// that is merged with the peers' result.
		SessionFetchQueryResult localResult = request.constrainedResult(selected, selected.size());

		// Responds only after the peers finish, merging their result with the local one, or with
		// their failure.
		callback.bind(clusterFuture.thenApply(result -> merger.finalise(result, localResult)));
	}

	private static SessionFetchQueryResult.SessionInfo createSessionInfo(
			Client client,
			Set<String> requestedProperties) {
		SessionProperties sessionProperties = client.getSessionProperties();

		final Map<String, String> properties;

		// A null set means every property is returned; they are copied into a new HashMap so the
		// removal below changes only this copy.
		if (requestedProperties == null) {
			properties = new HashMap<>(sessionProperties.getAllProperties());
		}
		else {
			properties = sessionProperties.getProperties(requestedProperties);
		}
		
		// The start time travels as its own field of SessionInfo, so it is removed from the
		// property map.
		properties.remove("$StartTime");

		return new SessionFetchQueryResult.SessionInfo(
				new Long(sessionProperties.getProperty("$StartTime")),
				properties);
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
	public void onRequest(Object session, Object request, ServiceCallback callback) {
		// The typed handler repeats this check; the cast throws ClassCastException for any request
		// that is not a SessionFetchQuery.
		AccessControl.check(REQUIRED_PERMISSIONS);
		onRequest(session, (SessionFetchQuery) request, callback);
	}
}
