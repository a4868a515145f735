package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The events a range query selected, in order.
 */
@Immutable
public final class RangeQueryResult implements Serializable {

    private final List<Event<IBytes>> events;

    /**
     * @param events the events
     */
    public RangeQueryResult(List<Event<IBytes>> events) {
        this.events = List.copyOf(events);
    }

    /**
     * @return the events
     */
    public List<Event<IBytes>> events() {
        return events;
    }
}
