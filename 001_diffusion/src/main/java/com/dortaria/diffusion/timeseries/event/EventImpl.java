package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An event with its value.
 *
 * @param <V> the value class
 */
@Immutable
public final class EventImpl<V> implements Event<V>, Serializable {

    private final EventMetadata metadata;
    private final EventMetadata original;
    private final V value;

    private EventImpl(EventMetadata metadata, EventMetadata original, V value) {
        this.metadata = metadata;
        this.original = original;
        this.value = value;
    }

    /**
     * @param metadata the event's metadata
     * @param original the metadata of the event it edits; equal to metadata for an original event
     * @param value the value
     * @return the event
     */
    public static <V> EventImpl<V> createEvent(EventMetadata metadata, EventMetadata original, V value) {
        return new EventImpl<>(metadata, original, value);
    }

    @Override
    public long sequence() {
        return metadata.sequence();
    }

    @Override
    public long timestamp() {
        return metadata.timestamp();
    }

    @Override
    public String author() {
        return metadata.author();
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public EventMetadata originalEvent() {
        return original;
    }

    @Override
    public boolean isEditEvent() {
        return original.sequence() != metadata.sequence();
    }

    @Override
    public String toString() {
        return metadata + (isEditEvent() ? " edits " + original : "") + " " + value;
    }
}
