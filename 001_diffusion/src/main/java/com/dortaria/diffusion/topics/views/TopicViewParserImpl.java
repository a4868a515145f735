package com.dortaria.diffusion.topics.views;

import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.servers.RemoteServerManagerImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Parses {@code map SELECTOR [from SERVER] to TEMPLATE [delay N milliseconds|seconds|minutes]}: each
 * topic the selector selects, of this server or of the named remote server, is mapped to a reference
 * topic at the path the template gives, where {@code <path(n)>} stands for the source path from its
 * part n (counting from 0) on. The view acts as the principal that creates it.
 */
@Immutable
public final class TopicViewParserImpl implements TopicViewParser {

    private static final Pattern TOKEN = Pattern.compile("\\S+");
    private static final Pattern DIRECTIVE = Pattern.compile("<path\\((\\d+)\\)>");
    /**
     * Milliseconds per delay unit.
     */
    private static final Map<String, Long> UNITS = Map.of("milliseconds", 1L, "seconds", 1000L, "minutes", 60000L);

    private final ServerTopicSelectorParser selectorParser;
    private final RemoteServerManagerImpl remoteServers;

    /**
     * Constructor.
     */
    public TopicViewParserImpl(ServerTopicSelectorParser selectorParser, RemoteServerManagerImpl remoteServers) {
        this.selectorParser = selectorParser;
        this.remoteServers = remoteServers;
    }

    @Override
    public TopicViewModel parse(String name, String specification) throws ParserException {
        final List<String> words = new ArrayList<>();
        final List<Integer> columns = new ArrayList<>();
        final Matcher m = TOKEN.matcher(specification);
        while (m.find()) {
            words.add(m.group());
            columns.add(m.start() + 1);
        }
        // A sentinel column one past the end, so an error about a missing word points just after
        // the text; columns always has one more entry than words.
        columns.add(specification.length() + 1);
        expect(words, columns, 0, "map");
        String server = null;
        if (words.size() > 2 && words.get(2).equals("from")) {
            // A bare "from" with no name yields an empty server name, which is reported at the
            // sentinel column.
            server = words.size() > 3 ? words.get(3) : "";
            if (!remoteServers.has(server)) {
                throw error("Unknown remote server '" + server + "'", columns.get(3));
            }
            // Dropping the clause from both lists lets the later indexes ignore whether it was
            // there.
            words.subList(2, 4).clear();
            columns.subList(2, 4).clear();
        }
        expect(words, columns, 2, "to");
        if (words.size() < 4) {
            throw error("Expected a path template", columns.get(words.size()));
        }
        final InternalTopicSelector selector;
        try {
            selector = selectorParser.parse(words.get(1));
        }
        catch (IllegalArgumentException e) {
            throw error("Invalid selector: " + e.getMessage(), columns.get(1));
        }
        final List<Object> template = template(words.get(3), columns.get(3));
        long delay = 0;
        if (words.size() > 4) {
            expect(words, columns, 4, "delay");
            // A delay clause must be exactly "delay N unit". At most nine digits keeps the product
            // in range: 999,999,999 minutes is about 6.0e13 milliseconds.
            if (words.size() != 7 || !words.get(5).matches("\\d{1,9}") || !UNITS.containsKey(words.get(6))) {
                throw error("Expected delay N milliseconds, seconds or minutes", columns.get(Math.min(5, words.size())));
            }
            // Example: "delay 5 seconds" gives 5 × 1000 = 5000.
            delay = Long.parseLong(words.get(5)) * UNITS.get(words.get(6));
        }
        return new TopicViewModelImpl(name, specification, currentPrincipal(), selector, template, delay, server);
    }

    private static List<Object> template(String text, int column) throws ParserException {
        final List<Object> template = new ArrayList<>();
        final Matcher m = DIRECTIVE.matcher(text);
        int at = 0;
        while (m.find()) {
            // Example: "views/<path(1)>" gives ["views/", 1, ""]; a trailing literal, possibly
            // empty, is always added.
            template.add(text.substring(at, m.start()));
            template.add(Integer.valueOf(m.group(1)));
            at = m.end();
        }
        template.add(text.substring(at));
        for (Object t : template) {
            // A '<' left in a literal is a malformed directive, such as "<path(x)>", and is
            // rejected.
            if (t instanceof String && ((String) t).contains("<")) {
                throw error("Expected <path(N)>", column + text.indexOf('<', text.indexOf((String) t)));
            }
        }
        return template;
    }

    private static void expect(List<String> words, List<Integer> columns, int index, String word)
        throws ParserException {
        if (words.size() <= index || !words.get(index).equals(word)) {
            throw error("Expected '" + word + "'", columns.get(Math.min(index, words.size())));
        }
    }

    private static ParserException error(String message, int column) {
        // The specification is reported as one line, so only the column locates the error.
        return new ParserException(List.of(new ErrorReport(message, 1, column)));
    }
}
