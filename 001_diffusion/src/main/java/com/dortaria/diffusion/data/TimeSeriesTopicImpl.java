/*
 * Keeps a time-series topic's events (metadata plus value) in a bounded TimeSeriesStorage. Each
 * update wraps the binary value in an event with a sequence number taken from that storage, a
 * timestamp and an author, then appends it. Topic metrics are adjusted by how much the storage
 * totals change on each append, and load messages for subscribers are built from a storage view
 * plus the subscription range. The static helpers turn the specification properties into the
 * storage and subscription range before construction. Deltas on the bare value are rewritten into
 * deltas on the whole encoded event, whose binary form is a zero marker byte, sequence, timestamp,
 * author length and author bytes, then the value length and value bytes.
 */
package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser.writeInsert;
import static com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser.writeMatch;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;
import static com.dortaria.diffusion.java8.CompletableFutures.failedFuture;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;
import static com.dortaria.diffusion.timeseries.query.RangeQueryParameters.DEFAULT_RANGE_QUERY;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.TimeSeries.NoSuchEventException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaParser;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage.AppendResult;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser.Range;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a topic whose value is a sequence of immutable events.
 */
@ThreadSafe
@SuppressWarnings("deprecation")
public class TimeSeriesTopicImpl extends UniversalTopicImpl<TimeSeries.Event<IBytes>> implements
    TimeSeriesTopic {

    /**
     * Event data type whose value type is BytesDataType, so event values are carried as raw bytes.
     */
    public static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    /**
     * Used when the specification has no subscription range property; a LATEST_EDITS query with a
     * limit of 0, so a new subscriber is sent no events from history.
     */
    private static final RangeQueryParameters DEFAULT_SUBSCRIPTION_RANGE =
        DEFAULT_RANGE_QUERY
            .withQueryType(QueryType.LATEST_EDITS)
            .withLimit(0);

    /**
     * Holds every retained event and also supplies sequence numbers and the byte and event totals
     * used for metrics.
     */
    private final TimeSeriesStorage storage;
    /**
     * Passed to every load message factory this topic creates, so it decides which retained events
     * a subscriber is sent.
     */
    private final RangeQueryParameters subscriptionRange;

    /**
     * Creates a subscription range query from a topic specification
     * (which may have properties defining it).
     *
     * @param specification The topic specification
     * @param rangeParser A {@link TimeSeriesRangeParser}
     * @return a {@link RangeQueryParameters}.
     * @throws TopicAddSpecificationException if the topic specification could not be parsed
     */
    static RangeQueryParameters getSubscriptionRange(final TopicSpecification specification,
        final TimeSeriesRangeParser rangeParser) throws TopicAddSpecificationException {
        // A missing property gives null and falls through to the default range.
        final String subscriptionRangeExpression =
            specification.getProperties().get("TIME_SERIES_SUBSCRIPTION_RANGE");
        if (subscriptionRangeExpression != null) {
            final Range parsed;
            try {
                parsed = rangeParser.parse(subscriptionRangeExpression);
            } catch (final IllegalArgumentException e) {
                // Parser errors become a TopicAddSpecificationException carrying the parser's
                // message, so adding the topic fails instead of an IllegalArgumentException
                // escaping.
                throw new TopicAddSpecificationException("Invalid subscription range: " + e.getMessage());
            }
            // Whatever query type the parsed expression implies, it is replaced with LATEST_EDITS.
            return parsed.asRangeQueryParameters().withQueryType(QueryType.LATEST_EDITS);
        }

        // By default, no events are delivered on subscription
        return DEFAULT_SUBSCRIPTION_RANGE;
    }

    /**
     * Creates a {@link TimeSeriesStorage} from a topic specification
     * (which may have properties defining it).
     *
     * @param specification The topic specification
     * @param rangeParser A {@link TimeSeriesRangeParser}
     * @return A {@link TimeSeriesStorage}.
     * @throws TopicAddSpecificationException if the topic specification could not be parsed
     */
    static TimeSeriesStorage getTimeSeriesStorage(final TopicSpecification specification,
        final TimeSeriesRangeParser rangeParser)
        throws TopicAddSpecificationException {
        final String retainedRangeExpression = specification.getProperties().get("TIME_SERIES_RETAINED_RANGE");
        if (retainedRangeExpression != null) {
            final Range parsed;
            try {
                parsed = rangeParser.parse(retainedRangeExpression);
            } catch (final IllegalArgumentException e) {
                throw new TopicAddSpecificationException("Invalid retained range: " + e.getMessage());
            }
            // The parsed limit bounds how many events are kept and the duration bounds how old
            // they may be.
            return TimeSeriesStorage.create(parsed.getLimit(), parsed.getDuration());
        } else {
            // By default, retain the last ten events with no time limit
            return TimeSeriesStorage.create(10, Long.MAX_VALUE);
        }
    }

    /**
     * Only stores fields; no event is created or appended here.
     */
    TimeSeriesTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange,
        TopicRemovalMonitor topicRemovalMonitor) {
        super(path, context, topicId, initialState, isReplicated, specification, topicRemovalMonitor);
        this.storage = storage;
        this.subscriptionRange = subscriptionRange;
    }

    TimeSeriesTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange,
        TopicRemovalMonitor topicRemovalMonitor,
        IBytes initialValue) {
        // Delegates field setup first so storage exists before createMetadata asks it for a
        // sequence number below.
        this(
            path,
            context,
            topicId,
            initialState,
            isReplicated,
            specification,
            storage,
            subscriptionRange,
            topicRemovalMonitor);

        // The same metadata is used as both the event's own and its original metadata, marking it
        // as an original event rather than an edit.
        final TimeSeries.EventMetadata metadata = createMetadata(currentPrincipal().getPrincipal());
        final EventImpl<IBytes> event = EventImpl.createEvent(metadata, metadata, initialValue);
        // Kept only as the pre-commit binary value; nothing is appended to storage at this point.
        storePreCommitBinaryValue(valueToIBytes(event));
    }

    @Override
    public Stream<IBytes> allEvents() {
        // Queries the whole retained range and re-encodes each event to its binary form.
        return query(RangeQueryParameters.ENTIRE_RANGE).events().stream().map(this::valueToIBytes);
    }

    /** Stores an event, in binary form, before the topic is published. */
    final void initialiseEvent(IBytes event) {
        // The append result is not checked; the same bytes become both the pre-commit and
        // committed value.
        storage.append(new ValueSupplier(event).getObject());
        setPreCommitBinaryValue(event);
        setBinaryValue(event);
    }

    /** @return an event in binary form holding the value, by the principal */
    final IBytes eventOf(String principal, IBytes value) {
        final TimeSeries.EventMetadata metadata = createMetadata(principal);
        return valueToIBytes(EventImpl.createEvent(metadata, metadata, value));
    }

    /** @return the load messages of the latest event, or null if there is none */
    final LoadMessageFactory loadMessagesFactory() {
        // No retained value means there is nothing to load, so null is returned instead of a
        // factory.
        final IBytes latest = getRetainedBinaryValue();
        return latest == null ? null : createLoadMessageFactory(latest);
    }

    @Override
    public DataType<?> getValueDataType() {
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters range) {
        // A new typed view is made on every call, so results always reflect the current value data
        // type.
        return storage.view(getValueDataType()).query(range);
    }

    @Override
    protected void removeFromMetrics(TopicMetrics m) {
        // Subtracts the current storage totals, mirroring what addToMetrics adds.
        m.decrementCount();
        m.addBytes(-storage.storedBytes());
        m.addValues(-storage.storedEvents());
    }

    @Override
    protected void addToMetrics(TopicMetrics m) {
        m.incrementCount();
        m.addBytes(storage.storedBytes());
        m.addValues(storage.storedEvents());
    }

    @Override
    protected void updateBytesAndValuesMetrics(IBytes v) {
        // no-op, metrics are handled in append
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        // An empty storage reports no size info; otherwise the latest event size, event count and
        // total bytes are given.
        return storage.storedEvents() == 0
            ? FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO
            : new TimeSeriesSizeInfo(storage.latestEventBytes(), storage.storedEvents(), storage.storedBytes());
    }

    @Override
    protected ValuePublisher createValuePublisher(ValueSupplier value) {
        // A new event publishes a value update; a duplicate in CLUSTER state is sent to replicas
        // only; other duplicate states do nothing.
        return append(
            value,
            e -> () -> publishValueUpdate(e),
            e -> () -> publishValueToReplicas(e),
            () -> { /* nothing to publish */ });
    }

    @Override
    protected DeltaPublisher createDeltaPublisher(ValueSupplier value) {
        // For a duplicate the delta is ignored and the full event is sent to replicas.
        return append(
            value,
            e -> delta -> publishDeltaUpdate(e, delta),
            e -> delta -> publishValueToReplicas(e),
            delta -> { /* nothing to publish */ });
    }

    @Override
    public LoadMessageFactory storeInitialValue(OperationType type, IBytes initialBinary) {
        // The superclass stores the binary first, then the decoded event is appended to storage.
        super.storeInitialValue(type, initialBinary);
        final AppendResult result = storage.append(new ValueSupplier(initialBinary).getObject());
        // Only checked when assertions are enabled; otherwise a failed append goes unnoticed here.
        assert result == AppendResult.SUCCESS :
            result;

        final TopicMetrics topicMetrics = getTopicMetrics();
        // Adds the full storage totals rather than a difference; for example one stored 40 byte
        // event adds 40 bytes and 1 value.
        topicMetrics.addBytes(storage.storedBytes());
        topicMetrics.addValues(storage.storedEvents());

        return createLoadMessageFactory(initialBinary);
    }

    /**
     * Appends one event and maps the storage outcome to a publisher; all three callers' results
     * share type R.
     */
    private <R> R append(
        ValueSupplier value,
        Function<LoadMessageFactory, R> publishNewEvent,
        Function<LoadMessageFactory, R> publishDuplicateEvent,
        R noopResult) {
        // Totals are read before the append so only the change is added to metrics; for example 3
        // events of 120 bytes growing to 4 events of 160 bytes adds 40 bytes and 1 value.
        final long oldBytes = storage.storedBytes();
        final int oldValueCount = storage.storedEvents();

        final AppendResult result = storage.append(value.getObject());

        switch (result) {
            case SUCCESS:
            // A sequence gap still stores the event, so it is counted and published like a
            // success.
            case SEQUENCE_GAP:
                final TopicMetrics topicMetrics = getTopicMetrics();
                topicMetrics.addBytes(storage.storedBytes() - oldBytes);
                topicMetrics.addValues(storage.storedEvents() - oldValueCount);
                return publishNewEvent.apply(createLoadMessageFactory(value.getBinary()));

            case DUPLICATE:
                // What a duplicate means depends on the topic state, so the state is checked
                // rather than the result alone.
                switch (getTopicState()) {
                    case CLUSTER:
                        return publishDuplicateEvent.apply(createLoadMessageFactory(value.getBinary()));
                    case REPLICA:
                    case REPLICA_UPDATED:
                    case FILE_BLOCKED:
                        return noopResult;
                    default:
                        // A duplicate in any state not listed is treated as impossible.
                        throw new AssertionError("DUPLICATE event for " + this);
                }

            case INVALID_TIMESTAMP:
                // validate normally rejects such timestamps earlier; this covers a timestamp that
                // becomes invalid between validation and append.
                throw new InvalidDataException(
                    "Appending to time series topic '" + getPath() + "' failed because timestamp '"
                        + value.getObject().timestamp() + "' was older than the most recent event in the topic");

            default:
                // Any other AppendResult is reported as an unexpected state.
                throw new IllegalStateException("Append returned " + result);
        }
    }

    private LoadMessageFactory createLoadMessageFactory(final IBytes newBinary) {
        // The view and the new binary are captured once when the factory is made, and each message
        // type given later reuses them.
        final TimeSeriesQueryable view = storage.view(getValueDataType());
        return (mt) -> new TimeSeriesTopicLoadMessages(
            publishValuesOnly(),
            view,
            subscriptionRange,
            mt,
            newBinary);
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        final String principal,
        final DataType<?> expectedDataType,
        final IBytes value) {
        // Metadata, and so the sequence number, is made when the supplier calls this lambda, not
        // when append is called.
        final ValueSupplier eventSupplier = new ValueSupplier(
            () -> {
                final TimeSeries.EventMetadata metadata = createMetadata(principal);
                return EventImpl.createEvent(metadata, metadata, value);
            }
        );
        // apiUpdate checks the expected data type before any event is stored.
        return apiUpdate(expectedDataType, eventSupplier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        final String principal,
        final DataType<?> expectedDataType,
        final IBytes value,
        final long timestamp) {
        final ValueSupplier eventSupplier = new ValueSupplier(
            () -> {
                // Uses the caller's timestamp instead of the current time; an older timestamp than
                // the latest event is rejected by validate.
                final EventMetadata metadata = createMetadata(principal, timestamp);
                return EventImpl.createEvent(metadata, metadata, value);
            }
        );
        return apiUpdate(expectedDataType, eventSupplier);
    }

    /**
     * Converts the supplied value into a supplier for the underlying {@link Event}
     * and updates the topic with it.
     */
    @Override
    public CompletionStage<?> setAsync(OperationType type, IBytes value) {
        // The raw value is wrapped in an event for the current principal before the update runs.
        return internalUpdateAsync(type, getValueSupplier(value));
    }

    @Override
    protected ValueSupplier getValueSupplier(final IBytes value) {
        // The principal is read now on the calling thread, while the lambda only builds metadata
        // when it is called.
        final String principal = currentPrincipal().getPrincipal();
        return new ValueSupplier(
            () -> {
                final TimeSeries.EventMetadata metadata = createMetadata(principal);
                return EventImpl.createEvent(metadata, metadata, value);
            }
        );
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
        final String principal,
        final DataType<?> expectedDataType,
        final IBytes value,
        final long originalSequence,
        final Consumer<EventMetadata> authorisation) {
        // An unknown sequence gives a failed future with NoSuchEventException and no update is
        // attempted.
        final EventMetadata original = storage.getOriginalEventMetadata(originalSequence);
        if (original == null) {
            return failedFuture(
                new NoSuchEventException(getPath() + " has no original event with sequence " + originalSequence));
        }
        // The authorisation callback sees the original event's metadata before any new event is
        // made.
        authorisation.accept(original);

        // The edit gets fresh metadata for the editing principal but keeps the original event's
        // metadata, linking it to the event it replaces.
        final ValueSupplier eventSupplier = new ValueSupplier(
            () -> EventImpl.createEvent(createMetadata(principal), original, value)
        );

        return apiUpdate(expectedDataType, eventSupplier);
    }

    private EventMetadataImpl createMetadata(final String principal) {
        return createMetadata(principal, SystemTime.currentTimeMillis());
    }

    private EventMetadataImpl createMetadata(final String principal, final long timestamp) {
        // Each metadata takes its sequence number from storage at creation time, so creation order
        // fixes sequence order.
        return new EventMetadataImpl(storage.nextSequenceNumber(), timestamp, principal);
    }

    @Override
    protected CompletionStage<?> streamApplyDelta(OperationType type, IBytes valueDelta) {
        // Check if the datatype provides a binary delta serialiser
        if (getValueDataType().serializedBinaryDeltaType() == null) {
            // Deltas cannot be rewritten to cover event metadata without a binary delta type, so
            // the update fails up front.
            return failedFuture(
                new IncompatibleTopicException("Applying a delta failed because they are not supported "
                    + "by the datatype"));
        }

        // Get current value in binary format
        final IBytes currentBinary = getPreCommitBinaryValue();
        // The delta is translated against the pre-commit value; without one, the plain delta path
        // fails the update.
        if (currentBinary == null) {
            // Without a pre-commit value there is nothing to translate against, so the delta is
            // passed on unchanged.
            return super.streamApplyDelta(type, valueDelta);
        }

        // Modify binary delta to account for EventMetadata
        final IBytes timeseriesDelta = translateValueDeltaToTimeseriesDelta(currentBinary, valueDelta);
        // The translated delta applies to the whole encoded event, not just the value.
        return super.streamApplyDelta(type, timeseriesDelta);
    }

    private IBytes translateValueDeltaToTimeseriesDelta(IBytes currentBinary, IBytes delta) {
        // Create delta parser
        final InternalBinaryDelta d = getValueDataType().deltaType(InternalBinaryDelta.class).readDelta(delta);
        // The parser walks the value delta's match and insert operations.
        final BinaryDeltaParser parser = d.createParser();

        // Buffer for the time-series delta to be constructed into
        final IBytesOutputStream timeSeriesDelta = IBytesOutputStreamImpl.forThread();
        // Calculate metadata length of current binary value
        final IBytesInputStream currentBinaryStream = currentBinary.asInputStream();
        // Reads past the metadata, leaving the stream at the value length, which
        // calculateValueLengthLength then reads; these two reads must stay in this order.
        final int currentMetadataLength = calculateMetadataLength(currentBinaryStream);

        // Construct new (serialised) metadata for the update
        final String principal = currentPrincipal().getPrincipal();
        // The new event gets fresh metadata for the current principal and time, as a plain update
        // would.
        final TimeSeries.EventMetadata metadata = createMetadata(principal);
        final int encodedMetadataLength = lengthOfEncodedMetadata(metadata);

        try {
            // Rewrite delta
            if (d.hasChanges()) {
                // The encoded size of the old value length is needed so matches also skip over it.
                final int currentDataLengthLength = calculateValueLengthLength(currentBinaryStream);
                // Gives the new value's length; for example match(0,3) plus a 4 byte insert makes
                // 7.
                final int appliedDeltaLength = countLengthLeftInDelta(parser);

                // Write delta header: insert(<metadata length> + sizeof(<value length>))
                BinaryDeltaSerialiser.writeInsertLength(timeSeriesDelta,
                    encodedMetadataLength + EncodedDataCodec.lengthOfEncodedInt32(appliedDeltaLength));

                // Write new metadata and value length
                writeSerialisedMetadata(timeSeriesDelta, metadata);
                // The new value length is written straight after the metadata, as in a full event
                // encoding.
                writeInt32(timeSeriesDelta, appliedDeltaLength);

                // Write value delta, offsetting matches by metadata length
                writeOffsettedValueDelta(timeSeriesDelta,
                    currentMetadataLength + currentDataLengthLength,
                    parser);
            } else {
                // Write delta header: insert(<new metadata length>)
                BinaryDeltaSerialiser.writeInsertLength(timeSeriesDelta, encodedMetadataLength);

                // Write new metadata
                writeSerialisedMetadata(timeSeriesDelta, metadata);

                // Match old data
                writeMatch(timeSeriesDelta,
                    currentMetadataLength,
                    currentBinary.length() - currentMetadataLength);
            }
        } catch (IOException e) {
            // Not possible with a IBytesOutputStreamImpl
            throw new AssertionError(e);
        }

        // Holds the whole translated delta: new metadata, then the value part.
        return timeSeriesDelta.toIBytes();
    }

    /**
     * Only match offsets are shifted; inserted bytes are copied as they are.
     */
    private static void writeOffsettedValueDelta(
        IBytesOutputStream out,
        final int metadataLength,
        final BinaryDeltaParser parser) {

        // Write value delta, offsetting matches by metadata length
        while (parser.next(
            (start, length) -> writeMatch(out, start + metadataLength, length),
            (insert, offset, length) -> writeInsert(out, insert, offset, length))) {
        }
    }

    /**
     * Adds up every match and insert length, then resets the parser to its mark so the caller can
     * walk the same operations again.
     */
    private static int countLengthLeftInDelta(final BinaryDeltaParser parser) {
        final int[] valueLength = new int[1];
        Object m = parser.mark();
        while (parser.next(
            (start, length) -> valueLength[0] += length,
            (insert, offset, length) -> valueLength[0] += length))
        {
        }
        parser.reset(m);
        return valueLength[0];
    }

    /**
     * The zero marker is the same one calculateMetadataLength asserts when reading an event back.
     */
    private static void writeSerialisedMetadata(final IBytesOutputStream out, final TimeSeries.EventMetadata metadata)
        throws IOException {
        // Write the leading event marker byte (0)
        writeByte(out, (byte) 0);
        // Write metadata fields
        EventMetadataImpl.writeMetadata(out, metadata);
    }

    /**
     * Must equal the bytes writeSerialisedMetadata writes, because the insert length is written
     * before them: 1 marker byte, encoded sequence, encoded timestamp, encoded author length and
     * author UTF-8 bytes.
     */
    private static int lengthOfEncodedMetadata(final TimeSeries.EventMetadata metadata) {
        final int authorStringLength = FastEncoder.utf8Length(metadata.author());
        return 1 // Encoded byte
            + EncodedDataCodec.lengthOfEncodedInt64(metadata.sequence())
            + EncodedDataCodec.lengthOfEncodedInt64(metadata.timestamp())
            + EncodedDataCodec.lengthOfEncodedInt32(authorStringLength)
            + authorStringLength; // Author bytes
    }

    private int calculateMetadataLength(final IBytesInputStream input) {
        // The metadata length is found as the drop in available bytes across reading its fields.
        final int initialLength = input.available();

        // Deserialise fields to discover the length of the metadata
        try {
            final byte isOriginalEvent = readByte(input);
            // Only checked when assertions are enabled.
            assert isOriginalEvent == 0;

            // Metadata == (sequence)
            readInt64(input);

            // Metadata == (timestamp)
            readInt64(input);

            final int authorLength = readInt32(input);
            long skipped = input.skip(authorLength);
            // Fewer bytes skipped than the author length means the stored event is truncated,
            // reported as InvalidDataException.
            if (authorLength != skipped) {
                throw new InvalidDataException(
                    "Invalid event metadata, could not read author length for event on topic '"
                        + getPath()
                        + "'");
            }
        } catch (IOException e) {
            // Not possible with a IBytesInputStreamImpl
            throw new AssertionError(e);
        }

        final int finalLength = input.available();
        return initialLength - finalLength;
    }

    private static int calculateValueLengthLength(final IBytesInputStream input) {

        // Read the value length to discover the size of its encoding
        try {
            // Returns the encoded size of the value length, not the length itself; for example a 1
            // byte encoding gives 1.
            return EncodedDataCodec.lengthOfEncodedInt32(readInt32(input));
        } catch (IOException e) {
            // Not possible with a IBytesInputStreamImpl
            throw new AssertionError(e);
        }
    }

    private CompletionStage<TimeSeries.EventMetadata> apiUpdate(
        final DataType<?> expectedDataType,
        final ValueSupplier eventSupplier) {
        final DataType<?> valueDataType = getValueDataType();
        // A mismatch fails the returned future with IncompatibleTopicException; nothing is stored.
        if (!expectedDataType.equals(valueDataType)) {
            return failedFuture(
                new IncompatibleTopicException(
                    "Expected event data type " + expectedDataType + " but was " + valueDataType + ": " + getPath()));
        }
        // On success the future completes with the event the supplier produced.
        return internalUpdateAsync(OperationType.APPLICATION, eventSupplier).thenApply(x -> eventSupplier.getObject());
    }

    @Override
    protected void validate(ValueSupplier value) throws InvalidDataException {
        final Event<IBytes> event = value.getObject();
        // The value itself is only checked when the specification asks for validation.
        if (getTopicSpecification().validatesValues()) {
            @SuppressWarnings("unchecked")
            final DataType<Object> dt = (DataType<Object>) getValueDataType();
            dt.validate(event.value());
        }
        // A duplicate sequence skips the timestamp check, so it reaches append and is handled
        // there as DUPLICATE.
        if (storage.isDuplicateSequence(event.sequence())) {
            return;
        }
        // Timestamps older than the most recent event are rejected before any append is attempted.
        if (storage.isInvalidTimestamp(event.timestamp())) {
            throw new InvalidDataException(
                "Appending to time series topic '" + getPath() + "' failed because timestamp '"
                    + event.timestamp() + "' was older than the most recent event in the topic");
        }
    }
}
