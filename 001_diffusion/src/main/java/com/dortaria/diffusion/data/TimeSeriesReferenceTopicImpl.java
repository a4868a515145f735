/*
 * A time series topic created by a topic view, recording the source topic and view that made it
 * and taking its events from that source. initialiseValue takes bytes that are already a whole
 * event, while initialiseFromValue wraps a plain value as an event by the given principal. Its
 * storage and subscription range come from TopicFactoryImpl, which parses them from the
 * specification as it does for an ordinary time series topic. Like ReferenceTopicImpl, it is built
 * as not replicated, with a removal monitor that does nothing.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

import net.jcip.annotations.ThreadSafe;

/**
 * A time series topic that a topic view created: it holds the events of its source, with their
 * sequences, and stores each event that the source appends or edits.
 */
@ThreadSafe
final class TimeSeriesReferenceTopicImpl extends TimeSeriesTopicImpl
    implements ValueReferenceTopic, DerivedTimeSeriesReferenceTopic {

    private final Pair<ReferenceSource, TopicViewModel> createdBy;

    TimeSeriesReferenceTopicImpl(String path, TopicContext context, int topicId, TopicState initialState,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification, TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange, ReferenceSource source, TopicViewModel view) {
        // The literal false is the replicated flag, and the empty lambda is the removal monitor;
        // the same order is used by ReferenceTopicImpl.
        super(path, context, topicId, initialState, false, specification, storage, subscriptionRange, () -> { });
        this.createdBy = Pair.of(source, view);
    }

    @Override
    public Pair<ReferenceSource, TopicViewModel> createdBy() {
        return createdBy;
    }

    @Override
    public void initialiseValue(IBytes event) {
        // The bytes are treated as a complete encoded event, unlike initialiseFromValue, which
        // builds the event first.
        initialiseEvent(event);
    }

    @Override
    public void initialiseFromValue(String principal, IBytes value) {
        // A null value leaves the topic with no initial event instead of storing an empty one.
        if (value != null) {
            initialiseEvent(eventOf(principal, value));
        }
    }

    @Override
    public LoadMessageFactory getLoadMessagesFactory() {
        // Uses the time series topic's own load messages, unlike ReferenceTopicImpl, which builds
        // them from its retained value.
        return loadMessagesFactory();
    }
}
