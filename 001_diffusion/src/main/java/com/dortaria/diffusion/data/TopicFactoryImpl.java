/*
 * Turns a topic specification into a topic object and chooses the time series or the universal
 * implementation by topic type. Every public method first passes the specification through
 * internal. That method returns an InternalTopicSpecification as it is, or has the specification
 * factory check the type and properties. Time series topics also get storage and a subscription
 * range, parsed from the specification with the range parser. The three fields are set once in the
 * constructor, and the factory keeps no other state.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import net.jcip.annotations.Immutable;

/**
 * Creates time series topics and topics of the other value types.
 */
@Immutable
public final class TopicFactoryImpl implements TopicFactory {

    private final TopicContext context;
    private final InternalTopicSpecificationFactory specificationFactory;
    private final TimeSeriesRangeParser rangeParser;

    /**
     * Constructor.
     */
    public TopicFactoryImpl(
        TopicContext context,
        InternalTopicSpecificationFactory specificationFactory,
        TimeSeriesRangeParser rangeParser) {
        this.context = context;
        this.specificationFactory = specificationFactory;
        this.rangeParser = rangeParser;
    }

    @Override
    public UniversalTopic newTopic(
        int topicId, String path, TopicState initialState, boolean isReplicated,
        TopicSpecification specification, TopicRemovalMonitor removalMonitor)
        throws TopicAddSpecificationException {
        // A null value selects the constructors that take no initial value, so newTopic builds the
        // same topic as newTopicWithUnpublishedValue called with null.
        return newTopicWithUnpublishedValue(topicId, path, initialState, isReplicated, specification, removalMonitor, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public UniversalTopic newTopicWithUnpublishedValue(
        int topicId, String path, TopicState initialState, boolean isReplicated,
        TopicSpecification specification, TopicRemovalMonitor removalMonitor, IBytes value)
        throws TopicAddSpecificationException {
        final InternalTopicSpecification<?> spec = internal(specification);
        // This cast is unchecked, and nothing here checks the data type at runtime. It relies on
        // the specification being a time series specification whose values are IBytes events.
        if (spec.getType() == TopicType.TIME_SERIES) {
            final InternalTopicSpecification<TimeSeries.Event<IBytes>> tsSpec =
                (InternalTopicSpecification<TimeSeries.Event<IBytes>>) spec;
            // Both branches compute storage and subscription range the same way and differ only in
            // whether the initial value is passed.
            return value == null
                ? new TimeSeriesTopicImpl(path, context, topicId, initialState, isReplicated, tsSpec,
                    TimeSeriesTopicImpl.getTimeSeriesStorage(spec, rangeParser),
                    TimeSeriesTopicImpl.getSubscriptionRange(spec, rangeParser), removalMonitor)
                : new TimeSeriesTopicImpl(path, context, topicId, initialState, isReplicated, tsSpec,
                    TimeSeriesTopicImpl.getTimeSeriesStorage(spec, rangeParser),
                    TimeSeriesTopicImpl.getSubscriptionRange(spec, rangeParser), removalMonitor, value);
        }
        // Every other topic type, including one with no entry in the specification factory's type
        // map, becomes a UniversalTopicImpl.
        return value == null
            ? new UniversalTopicImpl<>(path, context, topicId, initialState, isReplicated, spec, removalMonitor)
            : new UniversalTopicImpl<>(path, context, topicId, initialState, isReplicated, spec, removalMonitor, value);
    }

    /**
     * A time series reference keeps its events as the specification says, as a time series topic does.
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ReferenceTopic newReferenceTopic(
        int topicId, String path, ReferenceSource source, TopicState initialState,
        TopicSpecification specification, TopicViewModel topicView) throws TopicAddSpecificationException {
        final InternalTopicSpecification<?> spec = internal(specification);
        // Only TIME_SERIES gets a separate class. Every other type builds a raw ReferenceTopicImpl
        // because spec has a wildcard value type, which is why rawtypes is suppressed.
        if (spec.getType() == TopicType.TIME_SERIES) {
            return new TimeSeriesReferenceTopicImpl(path, context, topicId, initialState,
                (InternalTopicSpecification<TimeSeries.Event<IBytes>>) spec,
                TimeSeriesTopicImpl.getTimeSeriesStorage(spec, rangeParser),
                TimeSeriesTopicImpl.getSubscriptionRange(spec, rangeParser), source, topicView);
        }
        return new ReferenceTopicImpl(path, context, topicId, initialState, spec, source, topicView);
    }

    /**
     * A specification that is already internal is returned without checking its properties again.
     * Any other is rebuilt from its type and properties, which checks them.
     */
    private InternalTopicSpecification<?> internal(TopicSpecification specification)
        throws TopicAddSpecificationException {
        if (specification instanceof InternalTopicSpecification) {
            return (InternalTopicSpecification<?>) specification;
        }
        try {
            // Property errors reach callers as TopicAddSpecificationException carrying the
            // factory's message, such as "CONFLATION must be off or on, not 'maybe'". A
            // NullPointerException from a null property value is not caught and passes through
            // unchanged.
            return specificationFactory.newInternalTopicSpecification(
                specification.getType(), specification.getProperties());
        }
        catch (IllegalArgumentException e) {
            throw new TopicAddSpecificationException(e.getMessage());
        }
    }
}
