package com.dortaria.diffusion.timeseries.query;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * What a range query selects: the kind of events, at most {@code limit} of the latest, and only
 * those no older than {@code duration} milliseconds before the latest event.
 */
@Immutable
public final class RangeQueryParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of query.
     */
    public enum QueryType {
        /** Every event, originals and edits, in sequence order. */
        ALL_EVENTS,
        /** Each original event, as its latest edit if it has one, in the order of the originals. */
        LATEST_EDITS
    }

    /** The latest edit of every retained event. */
    public static final RangeQueryParameters DEFAULT_RANGE_QUERY =
        new RangeQueryParameters(QueryType.LATEST_EDITS, Long.MAX_VALUE, Long.MAX_VALUE);

    /** Every retained event. */
    public static final RangeQueryParameters ENTIRE_RANGE =
        new RangeQueryParameters(QueryType.ALL_EVENTS, Long.MAX_VALUE, Long.MAX_VALUE);

    private final QueryType queryType;
    private final long limit;
    private final long duration;

    private RangeQueryParameters(QueryType queryType, long limit, long duration) {
        this.queryType = queryType;
        this.limit = limit;
        this.duration = duration;
    }

    /** @return these parameters with another query type */
    public RangeQueryParameters withQueryType(QueryType type) {
        return new RangeQueryParameters(type, limit, duration);
    }

    /** @return these parameters selecting at most {@code n} of the latest events */
    public RangeQueryParameters withLimit(long n) {
        return new RangeQueryParameters(queryType, n, duration);
    }

    /** @return these parameters selecting events no older than {@code ms} before the latest */
    public RangeQueryParameters withDuration(long ms) {
        return new RangeQueryParameters(queryType, limit, ms);
    }

    /** @return the query type */
    public QueryType getQueryType() {
        return queryType;
    }

    /** @return the maximum number of events */
    public long getLimit() {
        return limit;
    }

    /** @return the maximum age in milliseconds; {@code Long.MAX_VALUE} for no bound */
    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return queryType + " limit " + limit + " duration " + duration;
    }
}
