/*
 * Handles control requests that subscribe, unsubscribe or list the topic selections of client
 * sessions. Each request targets either one session by id or every session matched by a filter.
 * Each selector expression is parsed and checked for SELECT_TOPIC permission before any session is
 * touched, and a bad selector yields a failed future. Requests by id look the session up in
 * ClientSessions and fall back to an overridable handleSessionNotFound when it is absent. Filter
 * requests evaluate the filter against SessionIndex and reply with the match count or the filter's
 * parse errors.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientServices;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.control.topics.StringTopicSelection;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.selections.InternalTopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * @see ClientServices
 *
 */
public class ClientServicesImpl implements ClientServices {

    /**
     * Used to find the session for requests by id; a null result means no session with that id is
     * held here.
     */
    private final ClientSessions theClientSessions;
    /**
     * Turns selector expressions into selectors. IllegalArgumentException is the only exception
     * the request methods turn into a failed future.
     */
    private final ServerTopicSelectorParser theTopicSelectorParser;
    /**
     * Parses and evaluates the session filter expressions for the ByFilter requests.
     */
    private final SessionIndex theSessionIndex;

    /**
     * One shared, already-failed future returned for every missing session in subscribe,
     * unsubscribe and unsubscribeAll, so each of those callers sees the same exception instance.
     */
    private static final CompletableFuture<Void> SESSION_ID_NOT_FOUND_FUTURE =
        CompletableFutures.failedFuture(new NoSuchSessionException("No such session."));

    /**
     * The permission set passed to AccessControl.check for every selector before it is used.
     */
    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS = ImmutableEnumSet.of(
        PathPermission.SELECT_TOPIC
    );

    /**
     * Constructor.
     *
     * @param clientSessions the client sessions
     * @param topicSelectorParser the topic selector parser
     * @param sessionIndex the set of attached client sessions to work with
     *
     */
    public ClientServicesImpl(
        final ClientSessions clientSessions,
        final ServerTopicSelectorParser topicSelectorParser,
        final SessionIndex sessionIndex) {
        this.theClientSessions = clientSessions;
        this.theTopicSelectorParser = topicSelectorParser;
        this.theSessionIndex = sessionIndex;
    }

    @Override
    public final CompletableFuture<Void> subscribe(final SubscriptionRequest request) {
        return processSubscriptionRequest(request, true);
    }

    @Override
    public final CompletableFuture<Void> unsubscribe(final SubscriptionRequest request) {
        return processSubscriptionRequest(request, false);
    }

    /**
     * The selector is parsed and checked before the session lookup, so a bad selector fails the
     * future even when the session is missing. Any exception other than IllegalArgumentException
     * leaves this method instead of failing the future.
     */
    private CompletableFuture<Void> processSubscriptionRequest(final SubscriptionRequest request,
        final boolean isSubscribe) {
        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            return CompletableFutures.failedFuture(e);
        }

        // A null client means no local session; the result is then whatever handleSessionNotFound
        // returns, which by default is the shared failed future.
        final InternalClient client = theClientSessions.getInternalClient(request.getSessionId());
        if (client == null) {
            return handleSessionNotFound(request, isSubscribe);
        }
        else if (isSubscribe) {
            client.subscribe(selector, request.getScope());
        }
        else {
            // Unsubscribes made by control requests are tagged with the CONTROL reason, as on
            // every unsubscribe path here.
            client.unsubscribe(selector, request.getScope(), Topics.UnsubscribeReason.CONTROL);
        }
        // The client call has already run, so the returned future is complete and carries no
        // value.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Handles the case where a subscribe/unsubscribe request is received targeted at
     * a session that cannot be found by the local session manager.
     *
     * @param request the subscribe/unsubscribe request
     * @param isSubscribe true for a subscribe, false for unsubscribe
     * @return a future that completes when the subscribe/unsubscribe completes
     */
    protected CompletableFuture<Void> handleSessionNotFound(
        final SubscriptionRequest request, final boolean isSubscribe) {
        // This default ignores both arguments and answers every request with the same failure.
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    @Override
    public CompletableFuture<CountOrParserErrors> subscribeByFilter(final SubscriptionByFilterRequest request) {
        // ClientSession::subscribe fits TriConsumer as (session, selector, scope), so one loop
        // serves both subscribe and unsubscribe.
        return processSubscribeByFilterRequest(request, ClientSession::subscribe);
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeByFilter(final SubscriptionByFilterRequest request) {
        // The lambda supplies the CONTROL reason, which the three-argument action has no slot for.
        return processSubscribeByFilterRequest(request,
            (c, s, scope) -> c.unsubscribe(s, scope, Topics.UnsubscribeReason.CONTROL));
    }

    /**
     * Selector errors fail the future, but filter parse errors complete it normally with the
     * errors inside CountOrParserErrors. The try also covers the loop. The reply count is the size
     * of the match set: three matching sessions give 3, and no matches give 0.
     */
    private CompletableFuture<CountOrParserErrors> processSubscribeByFilterRequest(
        final SubscriptionByFilterRequest request, final TriConsumer<ClientSession, InternalTopicSelector, String> action) {
        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            return CompletableFutures.failedFuture(e);
        }

        try {
            final String scope = request.getScope();
            // Matches form a Set, so each session is acted on and counted once.
            final Set<ClientSession> matches = getMatchingSessions(request.getSessionFilter());
            for (ClientSession match : matches) {
                action.accept(match, selector, scope);
            }
            return CompletableFuture.completedFuture(new CountOrParserErrors(matches.size()));
        }
        catch (ParserException e) {
            return CompletableFuture.completedFuture(new CountOrParserErrors(e.getErrors()));
        }
    }

    @Override
    public final CompletableFuture<Void> unsubscribeAll(final UnsubscribeAllControlRequest request) {
        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelector());
        }
        catch (IllegalArgumentException e) {
            return CompletableFutures.failedFuture(e);
        }
        final InternalClient internalClient = theClientSessions.getInternalClient(request.getSessionId());
        if (internalClient != null) {
            // The request gives no scope; the selection is removed from all of the client's
            // scopes.
            internalClient.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.CONTROL);
            return CompletableFuture.completedFuture(null);
        }
        else {
            return handleSessionNotFound(request);
        }
    }

    /**
     * Handles the case where a unsubscribeAll request is received targeted at
     * a session that cannot be found by the local session manager.
     *
     * @param request the unsubscribeAll request
     * @return a future that completes when the unsubscribeAll completes
     */
    protected CompletableFuture<Void> handleSessionNotFound(
        final UnsubscribeAllControlRequest request) {
        // Same shared failure as the subscribe and unsubscribe path.
        return SESSION_ID_NOT_FOUND_FUTURE;
    }

    @Override
    public CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(final UnsubscribeAllByFilterRequest request) {
        final InternalTopicSelector selector;
        try {
            selector = parseAndCheckSelector(request.getSelectorExpression());
        }
        catch (IllegalArgumentException e) {
            return CompletableFutures.failedFuture(e);
        }

        try {
            final Set<ClientSession> matches = getMatchingSessions(request.getSessionFilter());
            for (ClientSession match : matches) {
                // Each matched session loses the selection in all its scopes; the count is of
                // sessions, not of removed subscriptions.
                match.unsubscribeAllScopes(selector, Topics.UnsubscribeReason.CONTROL);
            }
            return CompletableFuture.completedFuture(new CountOrParserErrors(matches.size()));
        }
        catch (ParserException e) {
            return CompletableFuture.completedFuture(new CountOrParserErrors(e.getErrors()));
        }
    }

    @Override
    public final CompletableFuture<GetSelectorsResult> getTopicSelections(final GetSelectorsRequest request) {
        // No selector is involved, so this path makes no SELECT_TOPIC check.
        final InternalClient internalClient = theClientSessions.getInternalClient(request.getSessionId());
        if (internalClient == null) {
            return handleSessionNotFound(request);
        }
        else {
            // The reply completes when the client's own future does, and fails if that future
            // fails.
            return internalClient.getTopicSelections().thenApply(ClientServicesImpl::toGetSelectorsResult);
        }
    }

    /**
     * Handles the case where a getTopicSelection request is received targeted at
     * a session that cannot be found by the local session manager.
     *
     * @param request the getTopicSelection request
     * @return a future that completes when the getTopicSelection completes
     */
    protected CompletableFuture<GetSelectorsResult> handleSessionNotFound(
        final GetSelectorsRequest request) {
        // Unlike the other handlers, a new failed future is built on each call, with the session
        // id in its message.
        return CompletableFutures.failedFuture(
            new NoSuchSessionException(
                "Requested session " + request.getSessionId() + " does not exist"));
    }

    protected final InternalTopicSelector parseAndCheckSelector(final String expression)
        throws IllegalArgumentException {
        // Parsing comes first, then the permission check on the parsed selector, which is returned
        // unchanged.
        return checkSelectTopic(theTopicSelectorParser.parse(expression));
    }

    protected final Set<ClientSession> getMatchingSessions(final String filter) throws ParserException {
        // A filter that does not parse surfaces as ParserException, which the callers turn into an
        // error reply.
        return theSessionIndex.evaluateClientSessions(theSessionIndex.parseQueryExcludingRemote(filter));
    }

    /**
     * Converts each key's list of selections into StringTopicSelection values, keeping list order;
     * keys come from a map, so toMap meets no duplicate key.
     */
    private static GetSelectorsResult toGetSelectorsResult(final Map<String, List<InternalTopicSelection>> map) {
        return new GetSelectorsResult(map.entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> entry.getValue().stream().map(
                ts -> new StringTopicSelection(ts.getSelector(), ts.getSelectionType())).collect(Collectors.toList())
        )));
    }

    /**
     * Checks that the caller has SELECT_TOPIC permission for the selector.
     */
    private static InternalTopicSelector checkSelectTopic(
        @PathPermissions(PathPermission.SELECT_TOPIC)
        final InternalTopicSelector selector) {
        // The selector is passed along with the permission, so the check is made against this
        // selector; returning it lets parseAndCheckSelector chain the call.
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, selector);
        return selector;
    }

    /**
     * The action applied to each matched session by processSubscribeByFilterRequest.
     */
    @FunctionalInterface
    interface TriConsumer<T, U, V> {
        void accept(T t, U u, V v);
    }
}
