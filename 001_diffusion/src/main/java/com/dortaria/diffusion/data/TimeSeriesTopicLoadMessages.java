package com.dortaria.diffusion.data;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

/**
 * The load message of a time series topic: its latest event. A new subscriber receives that event
 * alone, so whether subscribers get values only, the topic's events and its subscription range are
 * not kept.
 */
public final class TimeSeriesTopicLoadMessages extends TopicLoadMessage {

    /**
     * @param valuesOnly whether subscribers get values only
     * @param view the topic's events
     * @param subscriptionRange the topic's subscription range
     * @param protocol the protocol of the messages
     * @param latest the latest event
     */
    public TimeSeriesTopicLoadMessages(
        boolean valuesOnly, TimeSeriesQueryable view, RangeQueryParameters subscriptionRange,
        ProtocolVersion protocol, IBytes latest) {
        super(protocol, latest);
    }
}
