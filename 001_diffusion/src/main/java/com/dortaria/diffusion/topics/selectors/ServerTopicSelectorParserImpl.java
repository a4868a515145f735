/*
 * Turns selector expressions into selectors and reuses a cached selector when an expression was
 * parsed before. A plain expression becomes an exact-path selector whose one prefix is the path
 * itself. A regex: expression is compiled, and its prefix is the literal parent path before the
 * first metacharacter. Syntax failures of either form surface as IllegalArgumentException.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.WeakValueCache;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Parses the two selector forms: a topic path (for example {@code a/b}) selects that path alone; {@code regex:}
 * followed by a regular expression (for example {@code regex:a/.*}) selects every path the expression matches whole.
 * Parsed selectors are kept in a cache by expression.
 */
@ThreadSafe
public final class ServerTopicSelectorParserImpl implements ServerTopicSelectorParser {
    private static final String REGEX = "regex:";

    private final WeakValueCache<String, InternalTopicSelector> cache;

    /** @param cache keeps the parsed selectors by expression */
    public ServerTopicSelectorParserImpl(WeakValueCache<String, InternalTopicSelector> cache) {
        this.cache = cache;
    }

    @Override
    public InternalTopicSelector parse(String expression) {
        // A null expression skips the cache lookup and goes straight to parseNew, which rejects
        // it, so a null key is never put. Two threads that miss at once may both parse and put,
        // but their selectors are equal because equality is by expression.
        InternalTopicSelector selector = expression == null ? null : cache.get(expression);
        if (selector == null) {
            selector = parseNew(expression);
            cache.put(expression, selector);
        }
        return selector;
    }

    private static InternalTopicSelector parseNew(String expression) {
        if (expression == null || expression.isEmpty()) {
            throw new IllegalArgumentException("Empty topic selector");
        }
        if (!expression.startsWith(REGEX)) {
            // Plain paths with a leading or trailing slash or an empty part, such as "/a", "a/" or
            // "a//b", are refused.
            if (expression.startsWith("/") || expression.endsWith("/") || expression.contains("//")) {
                throw new IllegalArgumentException("Invalid topic path: " + expression);
            }
            return new Selector(expression, null, expression);
        }
        // The bare expression "regex:" leaves an empty regex, which compiles, matches only the
        // empty path and has prefix "".
        final String regex = expression.substring(REGEX.length());
        try {
            return new Selector(expression, Pattern.compile(regex), literalPrefix(regex));
        }
        catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Invalid topic selector: " + expression, e);
        }
    }

    /** The path before the last '/' that precedes the first regular expression metacharacter. */
    private static String literalPrefix(String regex) {
        int end = 0;
        // A backslash counts as a metacharacter, so an escape also ends the literal run.
        while (end < regex.length() && "\\^$.|?*+()[]{}".indexOf(regex.charAt(end)) < 0) {
            end++;
        }
        if (end == regex.length()) {
            return regex;
        }
        // For "a/b/c.*" the first metacharacter is at 5 and the last '/' at or before it is at 3,
        // giving "a/b". For "ab.*" no '/' precedes it, so lastIndexOf gives -1, which is clamped
        // to 0 and gives the root "".
        return regex.substring(0, Math.max(0, regex.lastIndexOf('/', end)));
    }

    @Immutable
    private static final class Selector implements InternalTopicSelector {
        private final String expression;
        private final Pattern pattern;
        private final String prefix;

        Selector(String expression, Pattern pattern, String prefix) {
            this.expression = expression;
            this.pattern = pattern;
            this.prefix = prefix;
        }

        @Override
        public String getExpression() {
            return expression;
        }

        @Override
        public boolean selects(String path) {
            // A null pattern marks a plain path, which is matched by string equality. Otherwise
            // the regex must match the whole path, not just part of it.
            return pattern == null ? expression.equals(path) : pattern.matcher(path).matches();
        }

        @Override
        public void forEachPathPrefix(Consumer<String> consumer) {
            consumer.accept(prefix);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Selector && expression.equals(((Selector) o).expression);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(expression);
        }

        @Override
        public String toString() {
            return expression;
        }
    }
}
