package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Parses metric alert specifications, of the form
 * {@code <metric> <comparison> <number> topic <topic path>}, for example
 * {@code jvm_threads_current > 500 topic alerts/threads}. A metric name is letters, digits, '_'
 * and ':', not starting with a digit; a comparison is one of {@code > >= < <= = !=}. Errors give
 * the column (from 1) of the word at fault, on line 1.
 */
@Immutable
public final class MetricAlertParser {
    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final Pattern METRIC = Pattern.compile("[a-zA-Z_:][a-zA-Z0-9_:]*");
    private static final Set<String> COMPARISONS = Set.of(">", ">=", "<", "<=", "=", "!=");
    private static final String FORM = "<metric> <comparison> <number> topic <topic path>";

    /**
     * Parses an alert.
     *
     * @param name the alert's name
     * @param specification the specification
     * @return the alert
     * @throws ParserException listing every error found
     */
    public SetMetricAlertRequest parse(String name, String specification) throws ParserException {
        final List<ErrorReport> errors = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            errors.add(new ErrorReport("Empty metric alert name", 0, 0));
        }
        final List<String> words = new ArrayList<>();
        final List<Integer> columns = new ArrayList<>();
        final Matcher matcher = WORD.matcher(specification == null ? "" : specification);
        while (matcher.find()) {
            words.add(matcher.group());
            columns.add(matcher.start() + 1);
        }
        if (words.size() != 5) {
            final int column = words.size() > 5 ? columns.get(5) : specification == null ? 1 : specification.length() + 1;
            errors.add(new ErrorReport(
                (words.size() > 5 ? "Unexpected '" + words.get(5) + "'" : "Incomplete specification") +
                    ": expected " + FORM, 1, column));
        }
        check(errors, words, columns, 0, METRIC.matcher(word(words, 0)).matches(), "Invalid metric name");
        check(errors, words, columns, 1, COMPARISONS.contains(word(words, 1)), "Invalid comparison");
        check(errors, words, columns, 2, isNumber(word(words, 2)), "Invalid number");
        check(errors, words, columns, 3, "topic".equals(word(words, 3)), "Expected 'topic'");
        final String path = word(words, 4);
        check(errors, words, columns, 4, !path.startsWith("/") && !path.endsWith("/") && !path.contains("//"),
            "Invalid topic path");
        if (!errors.isEmpty()) {
            throw new ParserException(errors);
        }
        return new SetMetricAlertRequest(name, specification);
    }

    private static String word(List<String> words, int i) {
        return i < words.size() ? words.get(i) : "";
    }

    private static void check(
        List<ErrorReport> errors, List<String> words, List<Integer> columns, int i, boolean valid, String message) {
        if (!valid && i < words.size()) {
            errors.add(new ErrorReport(message + " '" + words.get(i) + "'", 1, columns.get(i)));
        }
    }

    private static boolean isNumber(String word) {
        try {
            return Double.isFinite(Double.parseDouble(word));
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
