package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The retained events of a time series topic. Appends evict the oldest events beyond the count
 * limit, and those older than the duration before the latest event. Queries may run concurrently
 * with appends.
 */
@ThreadSafe
public final class TimeSeriesStorage {

    /**
     * Outcomes of an append.
     */
    public enum AppendResult {
        /** Stored. */
        SUCCESS,
        /** Stored, but sequence numbers between the previous event and this were skipped. */
        SEQUENCE_GAP,
        /** Not stored: an event with the sequence is already stored. */
        DUPLICATE,
        /** Not stored: the timestamp is older than the latest event's. */
        INVALID_TIMESTAMP
    }

    private final int limit;
    private final long duration;
    private final AtomicLong nextSequence = new AtomicLong();

    @GuardedBy("this")
    private List<Event<IBytes>> events = List.of();
    @GuardedBy("this")
    private long storedBytes;

    private TimeSeriesStorage(int limit, long duration) {
        this.limit = limit;
        this.duration = duration;
    }

    /**
     * @param limit the maximum number of events retained
     * @param duration the maximum age in milliseconds before the latest event;
     *        {@code Long.MAX_VALUE} for no bound
     * @return empty storage
     */
    public static TimeSeriesStorage create(int limit, long duration) {
        return new TimeSeriesStorage(limit, duration);
    }

    /**
     * @return a sequence number greater than any handed out before
     */
    public long nextSequenceNumber() {
        return nextSequence.getAndIncrement();
    }

    /**
     * Stores an event and evicts what falls out of the retained range.
     */
    public synchronized AppendResult append(Event<IBytes> event) {
        if (isDuplicateSequence(event.sequence())) {
            return AppendResult.DUPLICATE;
        }
        if (isInvalidTimestamp(event.timestamp())) {
            return AppendResult.INVALID_TIMESTAMP;
        }
        nextSequence.accumulateAndGet(event.sequence() + 1, Math::max);
        final ArrayDeque<Event<IBytes>> retained = new ArrayDeque<>(events);
        final Event<IBytes> last = retained.peekLast();
        retained.addLast(event);
        storedBytes += event.value().length();
        while (!retained.isEmpty() && (retained.size() > limit || isExpired(retained.peekFirst(), event))) {
            storedBytes -= retained.removeFirst().value().length();
        }
        events = List.copyOf(retained);
        return last != null && event.sequence() != last.sequence() + 1
            ? AppendResult.SEQUENCE_GAP
            : AppendResult.SUCCESS;
    }

    private boolean isExpired(Event<IBytes> e, Event<IBytes> latest) {
        return duration != Long.MAX_VALUE && e.timestamp() < latest.timestamp() - duration;
    }

    /**
     * @return whether an event with the sequence is stored
     */
    public synchronized boolean isDuplicateSequence(long sequence) {
        return events.stream().anyMatch(e -> e.sequence() == sequence);
    }

    /**
     * @return whether the timestamp is older than the latest event's
     */
    public synchronized boolean isInvalidTimestamp(long timestamp) {
        return !events.isEmpty() && timestamp < events.get(events.size() - 1).timestamp();
    }

    /**
     * @return the metadata of the stored original event with the sequence, or null
     */
    public synchronized EventMetadata getOriginalEventMetadata(long sequence) {
        return events.stream()
            .filter(e -> e.sequence() == sequence && !e.isEditEvent())
            .findFirst()
            .map(e -> (EventMetadata) e)
            .orElse(null);
    }

    /** @return the total value bytes of the stored events */
    public synchronized long storedBytes() {
        return storedBytes;
    }

    /** @return the number of stored events */
    public synchronized int storedEvents() {
        return events.size();
    }

    /** @return the value bytes of the latest event, 0 if there is none */
    public synchronized int latestEventBytes() {
        return events.isEmpty() ? 0 : events.get(events.size() - 1).value().length();
    }

    /**
     * @param valueType the type of the event values
     * @return a view answering range queries on the stored events
     */
    public TimeSeriesQueryable view(DataType<?> valueType) {
        return this::query;
    }

    private RangeQueryResult query(RangeQueryParameters parameters) {
        final List<Event<IBytes>> snapshot;
        synchronized (this) {
            snapshot = events;
        }
        List<Event<IBytes>> selected = snapshot;
        if (parameters.getQueryType() == RangeQueryParameters.QueryType.LATEST_EDITS) {
            final Map<Long, Event<IBytes>> latest = new LinkedHashMap<>();
            for (Event<IBytes> e : snapshot) {
                final long original = e.originalEvent().sequence();
                if (!e.isEditEvent() || latest.containsKey(original)) {
                    latest.put(original, e);
                }
            }
            selected = new ArrayList<>(latest.values());
        }
        if (parameters.getDuration() != Long.MAX_VALUE && !snapshot.isEmpty()) {
            final long from = snapshot.get(snapshot.size() - 1).timestamp() - parameters.getDuration();
            selected = selected.stream().filter(e -> e.timestamp() >= from).collect(Collectors.toList());
        }
        if (selected.size() > parameters.getLimit()) {
            selected = selected.subList(selected.size() - (int) parameters.getLimit(), selected.size());
        }
        return new RangeQueryResult(selected);
    }
}
