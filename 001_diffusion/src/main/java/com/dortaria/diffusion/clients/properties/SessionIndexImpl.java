/*
 * Keeps one immutable SessionProperties snapshot per session in a cqengine
 * ConcurrentIndexedCollection and answers session-filter queries against it. The update and remove
 * methods keep the current map and the collection in step: the map says which old snapshot to take
 * out when a new one goes in. The nested recursive-descent parser turns a filter string into a
 * cqengine query over nullable per-property attributes, and the exclusion methods wrap that query
 * in one more negated clause. Evaluation copies the matching clients into a list while the result
 * set is open, so the returned collections and streams no longer depend on it.
 */
package com.dortaria.diffusion.clients.properties;

import static com.googlecode.cqengine.query.QueryFactory.and;
import static com.googlecode.cqengine.query.QueryFactory.attribute;
import static com.googlecode.cqengine.query.QueryFactory.equal;
import static com.googlecode.cqengine.query.QueryFactory.not;
import static com.googlecode.cqengine.query.QueryFactory.nullableAttribute;
import static com.googlecode.cqengine.query.QueryFactory.or;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.dsl.ParserException;

import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.support.SimpleFunction;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/** The session index over a cqengine collection, with the session filter parser. */
@ThreadSafe
public final class SessionIndexImpl implements SessionIndex {
    /**
     * A snapshot with no client, such as EMPTY_SESSION_PROPERTIES, counts as not remote.
     */
    private static final SimpleFunction<SessionProperties, Boolean> IS_REMOTE =
        p -> p.client != null && p.client.isRemoteServerClient();
    private static final Attribute<SessionProperties, Boolean> REMOTE =
        attribute(SessionProperties.class, Boolean.class, "remote", IS_REMOTE);

    /**
     * Holds the same snapshots as the values of current; both are changed only inside the
     * synchronized update and remove.
     */
    private final IndexedCollection<SessionProperties> index = new ConcurrentIndexedCollection<>();
    /**
     * Maps each client to the snapshot now in the index, so update can swap it out and remove can
     * find it.
     */
    private final Map<InternalClient, SessionProperties> current = new ConcurrentHashMap<>();

    @Override
    public Query<SessionProperties> parseQuery(String filter) throws ParserException {
        return new FilterParser(filter).parse();
    }

    @Override
    public Query<SessionProperties> parseQueryExcludingRemote(String filter) throws ParserException {
        // For example "$Principal = 'ann'" becomes and(equal $Principal 'ann', not(equal remote
        // true)), so only sessions of remote servers are dropped.
        return and(parseQuery(filter), not(equal(REMOTE, true)));
    }

    @Override
    public Query<SessionProperties> parseQueryExcluding(String filter, ClientType clientType) throws ParserException {
        // A session with no $ClientType property gives the nullable attribute no value, so the
        // equal clause fails and the not keeps that session.
        return and(parseQuery(filter), not(equal(property("$ClientType"), clientType.toString())));
    }

    @Override
    public Set<ClientSession> evaluateClientSessions(Query<SessionProperties> query) {
        // The LinkedHashSet keeps retrieval order and holds each client once.
        return retrieve(query).stream().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Stream<ClientSession> evaluateClientSessionsToStream(Query<SessionProperties> query) {
        // The identity map only widens InternalClient to ClientSession for the stream's type.
        return retrieve(query).stream().map(c -> c);
    }

    @Override
    public Stream<Client> evaluateClientsToStream(Query<SessionProperties> query) {
        return retrieve(query).stream().map(c -> c);
    }

    /**
     * Copying inside try-with-resources closes the cqengine result set before the list is
     * returned.
     */
    private List<InternalClient> retrieve(Query<SessionProperties> query) {
        try (ResultSet<SessionProperties> results = index.retrieve(query)) {
            final List<InternalClient> clients = new ArrayList<>();
            results.forEach(p -> clients.add(p.client));
            return clients;
        }
    }

    @Override
    public synchronized SessionProperties update(InternalClient client, Map<String, String> properties) {
        final SessionProperties result = new SessionProperties(client, properties);
        // Synchronized so that the put and index.update act as one step; two concurrent updates of
        // one client could otherwise both see the same previous snapshot and leave two snapshots
        // of it indexed.
        final SessionProperties previous = current.put(client, result);
        // On a client's first update there is nothing to take out, so only the new snapshot is
        // added.
        index.update(previous == null ? Collections.emptySet() : Collections.singleton(previous),
            Collections.singleton(result));
        return result;
    }

    @Override
    public synchronized void remove(InternalClient client) {
        // A client never indexed, or already removed, leaves both structures unchanged.
        final SessionProperties previous = current.remove(client);
        if (previous != null) {
            index.remove(previous);
        }
    }

    /**
     * Builds a fresh attribute per comparison; a session lacking the property yields null, which
     * the nullable attribute treats as no value, so '=' fails for it and '!=' matches it.
     */
    private static Attribute<SessionProperties, String> property(String name) {
        final SimpleFunction<SessionProperties, String> value = p -> p.getProperty(name);
        return nullableAttribute(SessionProperties.class, String.class, name, value);
    }

    /** Recursive descent over: or := and ('or' and)*; and := unary ('and' unary)*; unary := 'not' unary | '(' or ')' | name ('=' | '!=') quoted. */
    private static final class FilterParser {
        private final String text;
        /**
         * Cursor into text; each parsing method moves it past what it consumed, and errors report
         * it.
         */
        private int pos;

        FilterParser(String text) {
            // A null filter is parsed as empty text, which fails in name() with "Expected a
            // property name" at column 1.
            this.text = text == null ? "" : text;
        }

        Query<SessionProperties> parse() throws ParserException {
            final Query<SessionProperties> result = parseOr();
            skipSpace();
            // Text left after a whole expression is an error, e.g. "a = 'x' )" gives "Unexpected
            // ')'".
            if (pos < text.length()) {
                throw error("Unexpected '" + text.charAt(pos) + "'");
            }
            return result;
        }

        private Query<SessionProperties> parseOr() throws ParserException {
            // or takes and-groups as operands, so "a='1' or b='2' and c='3'" becomes or(a, and(b,
            // c)); chains nest to the left.
            Query<SessionProperties> result = parseAnd();
            while (keyword("or")) {
                result = or(result, parseAnd());
            }
            return result;
        }

        private Query<SessionProperties> parseAnd() throws ParserException {
            Query<SessionProperties> result = parseUnary();
            while (keyword("and")) {
                result = and(result, parseUnary());
            }
            return result;
        }

        private Query<SessionProperties> parseUnary() throws ParserException {
            // not binds to one unary only, so "not a='1' and b='2'" becomes and(not(a), b).
            if (keyword("not")) {
                return not(parseUnary());
            }
            skipSpace();
            if (symbol("(")) {
                final Query<SessionProperties> result = parseOr();
                if (!symbol(")")) {
                    throw error("Expected ')'");
                }
                return result;
            }
            final String name = name();
            final boolean equal;
            if (symbol("=")) {
                equal = true;
            }
            else if (symbol("!=")) {
                equal = false;
            }
            else {
                throw error("Expected '=' or '!='");
            }
            // The comparison is on the property's string value; '!=' is the negation of '='.
            final Query<SessionProperties> comparison = equal(property(name), quoted());
            return equal ? comparison : not(comparison);
        }

        private String name() throws ParserException {
            skipSpace();
            final int start = pos;
            // Names hold letters, digits, '$' and '_', which admits names such as $ClientType.
            while (pos < text.length()
                && (Character.isLetterOrDigit(text.charAt(pos)) || "$_".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw error("Expected a property name");
            }
            return text.substring(start, pos);
        }

        private String quoted() throws ParserException {
            skipSpace();
            // A value starts with either a single or a double quote, and only that same quote ends
            // it.
            if (pos >= text.length() || "'\"".indexOf(text.charAt(pos)) < 0) {
                throw error("Expected a quoted value");
            }
            final char quote = text.charAt(pos++);
            final StringBuilder value = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != quote) {
                // A backslash makes the next character literal, so 'it\'s' yields it's.
                if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                    pos++;
                }
                value.append(text.charAt(pos++));
            }
            // Reaching the end of text without the closing quote, e.g. "a = 'x", gives
            // "Unterminated value".
            if (pos >= text.length()) {
                throw error("Unterminated value");
            }
            pos++;
            return value.toString();
        }

        private boolean keyword(String word) {
            skipSpace();
            final int end = pos + word.length();
            // Matches without regard to case and only when no letter or digit follows, so "orange
            // = 'x'" is not read as the keyword or.
            if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean symbol(String symbol) {
            skipSpace();
            // Symbols match exactly and case-sensitively after leading whitespace.
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private ParserException error(String message) {
            // Line is always 1 and the column is pos + 1; for "a ! 'x'" neither operator matches
            // at index 2, so the error is at column 3.
            return new ParserException(Collections.singletonList(new ErrorReport(message, 1, pos + 1)));
        }
    }
}
