package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Range expressions of one or both clauses {@code limit N} (at most N events) and
 * {@code last D} (events no older than D before the latest), where D is a number followed by one
 * of the units ms, s, m, h or d; for example {@code "limit 100 last 1h"}.
 */
@Immutable
public final class TimeSeriesRangeParserImpl implements TimeSeriesRangeParser {

    /** A duration: a number and one of the units ms, s, m, h or d. */
    public static final String DURATION = "(\\d+)(ms|s|m|h|d)";

    private static final Pattern CLAUSE = Pattern.compile("\\s*(limit\\s+(\\d+)|last\\s+" + DURATION + ")\\s*");
    private static final Map<String, Long> UNITS =
        Map.of("ms", 1L, "s", 1000L, "m", 60_000L, "h", 3_600_000L, "d", 86_400_000L);

    @Override
    public Range parse(String expression) {
        int limit = Integer.MAX_VALUE;
        long duration = Long.MAX_VALUE;
        boolean hasLimit = false;
        boolean hasDuration = false;
        final Matcher m = CLAUSE.matcher(expression);
        int end = 0;
        while (end < expression.length() && m.find(end) && m.start() == end) {
            try {
                if (m.group(2) != null && !hasLimit) {
                    limit = Integer.parseInt(m.group(2));
                    hasLimit = true;
                }
                else if (m.group(3) != null && !hasDuration) {
                    duration = toMillis(m.group(3), m.group(4));
                    hasDuration = true;
                }
                else {
                    throw new IllegalArgumentException("Repeated clause in range '" + expression + "'");
                }
            }
            catch (ArithmeticException e) {
                throw new IllegalArgumentException("Number too large in range '" + expression + "'", e);
            }
            end = m.end();
        }
        if (end != expression.length() || !(hasLimit || hasDuration)) {
            throw new IllegalArgumentException("Invalid range '" + expression + "'");
        }
        return new RangeImpl(limit, duration);
    }

    /**
     * @return the milliseconds of the groups of a {@link #DURATION} match
     * @throws ArithmeticException if they are too many for a long
     */
    public static long toMillis(String amount, String unit) {
        return Math.multiplyExact(Long.parseLong(amount), UNITS.get(unit));
    }

    private static final class RangeImpl implements Range {
        private final int limit;
        private final long duration;

        RangeImpl(int limit, long duration) {
            this.limit = limit;
            this.duration = duration;
        }

        @Override
        public int getLimit() {
            return limit;
        }

        @Override
        public long getDuration() {
            return duration;
        }

        @Override
        public RangeQueryParameters asRangeQueryParameters() {
            return RangeQueryParameters.DEFAULT_RANGE_QUERY.withLimit(limit).withDuration(duration);
        }
    }
}
