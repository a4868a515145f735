package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.dsl.ParserException;

import com.googlecode.cqengine.query.Query;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The properties of the sessions this server holds, queried by session filters. A filter compares a property with a
 * quoted value ({@code $Principal = 'ann'}, {@code Team != "blue"}) and combines comparisons with {@code and},
 * {@code or}, {@code not} and parentheses.
 */
public interface SessionIndex {
    /** The properties of a session not yet indexed. */
    SessionProperties EMPTY_SESSION_PROPERTIES = new SessionProperties(null, Collections.emptyMap());

    /** @return the query of a session filter */
    Query<SessionProperties> parseQuery(String filter) throws ParserException;

    /** @return the query of a session filter that leaves out sessions of remote servers */
    Query<SessionProperties> parseQueryExcludingRemote(String filter) throws ParserException;

    /** @return the query of a session filter that leaves out sessions of a client type */
    Query<SessionProperties> parseQueryExcluding(String filter, ClientType clientType) throws ParserException;

    /** @return the sessions matching the query */
    Set<ClientSession> evaluateClientSessions(Query<SessionProperties> query);

    /** @return the sessions matching the query */
    Stream<ClientSession> evaluateClientSessionsToStream(Query<SessionProperties> query);

    /** @return the sessions matching the query */
    Stream<Client> evaluateClientsToStream(Query<SessionProperties> query);

    /** Replaces the indexed properties of a session. @return the new properties */
    SessionProperties update(InternalClient client, Map<String, String> properties);

    /** Removes a session from the index. */
    void remove(InternalClient client);
}
