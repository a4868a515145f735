package com.dortaria.diffusion.data;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

/**
 * The load messages of a time series topic: the latest event, and for a new subscriber the events
 * of the subscription range.
 */
public final class TimeSeriesTopicLoadMessages extends TopicLoadMessage {

    private final boolean valuesOnly;
    private final TimeSeriesQueryable view;
    private final RangeQueryParameters subscriptionRange;

    /**
     * @param valuesOnly whether subscribers get values only
     * @param view the topic's events
     * @param subscriptionRange the events a new subscriber gets
     * @param protocol the protocol of the messages
     * @param latest the latest event
     */
    public TimeSeriesTopicLoadMessages(
        boolean valuesOnly, TimeSeriesQueryable view, RangeQueryParameters subscriptionRange,
        ProtocolVersion protocol, IBytes latest) {
        super(protocol, latest);
        this.valuesOnly = valuesOnly;
        this.view = view;
        this.subscriptionRange = subscriptionRange;
    }
}
