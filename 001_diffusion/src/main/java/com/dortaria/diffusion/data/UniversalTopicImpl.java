/*
 * Keeps a topic's serialized value in two copies and publishes each change to the multiplexers as
 * a full value or as a binary delta. The pre-commit copy is what later updates and deltas are
 * computed against, and the committed copy is what metrics, size info and topic views read.
 * Synchronous entry points log to the recovery logger, store the value and publish it inline.
 * Asynchronous entry points advance the pre-commit copy at once and pass a Runnable to the
 * recovery logger that later stores the committed copy, publishes, records metrics and evaluates
 * topic views. Every update path checks removal and the state transition from
 * TopicState.nextOnUpdate, and when the state changes it promotes the topic and logs a mapping
 * record. A stream instance counter, shared by all update paths, decides whether an update stream
 * id is still valid.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Topic implementation holding a binary value and publishing its updates.
 *
 * @param <V> the type of the topic's object value
 */
@ThreadSafe
public class UniversalTopicImpl<V> extends ReferenceSourceImpl implements UniversalTopic {

    private static final I18nLogger LOG = I18nLogger.getLogger(UniversalTopicImpl.class);

    /**
     * Topic types which support null values.
     */
    private static final EnumSet<TopicType> NULL_CAPABLE = EnumSet.of(
        TopicType.DOUBLE,
        TopicType.INT64,
        TopicType.STRING);

    /**
     * Whether the topic is replicated.
     */
    private final boolean isReplicated;

    /**
     * Topic's value as seen during pre-commit. Later updates are calculated
     * against it as if earlier updates were already committed.
     */
    @GuardedBy("this")
    private IBytes preCommitBinaryValue;

    /**
     * Topic's committed value.
     */
    @GuardedBy("this")
    private IBytes binaryValue;

    /**
     * Stream instance id
     */
    @GuardedBy("this")
    private int streamInstanceId = 0;

    /**
     * Notified through onUpdate whenever an update completes, including updates that leave the
     * value unchanged; the constructor rejects null.
     */
    private final TopicRemovalMonitor topicRemovalMonitor;

    /**
     * Creates a topic with no value: both binary copies stay null until an update,
     * storeInitialValue or the other constructor supplies one.
     */
    UniversalTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor) {

        super(
            path,
            context,
            topicId,
            initialState,
            specification);

        this.isReplicated = isReplicated;
        this.topicRemovalMonitor = Objects.requireNonNull(topicRemovalMonitor, "null topicRemovalMonitor");
    }

    /**
     * Seeds only the pre-commit copy, so getRetainedBinaryValue and getSizeInfo still see no value
     * until a later update commits one.
     */
    UniversalTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<V> specification,
        TopicRemovalMonitor topicRemovalMonitor,
        IBytes initialValue) {

        this(
            path,
            context,
            topicId,
            initialState,
            isReplicated,
            specification,
            topicRemovalMonitor);

        // Non-retaining topics never hold a pre-commit copy, so the initial value is dropped for
        // them.
        if (getTopicSpecification().retainsValue()) {
            // setPreCommitBinaryValue maps the null representation to Java null, so a STRING topic
            // seeded with the serialized null starts exactly as if it had no value.
            setPreCommitBinaryValue(initialValue);
        }
    }

    @Override
    public final boolean isReplicated() {
        return isReplicated;
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        synchronized (lock()) {
            // Reads the committed copy directly. For a non-retaining topic that copy is held only
            // while a topic view needs it, so a size can be reported even though
            // getRetainedBinaryValue returns null.
            return binaryValue == null
                ? FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO
                : new SimpleTopicSizeInfo(binaryValue.length());
        }
    }

    @Override
    public final void initialiseTopicMetrics(TopicMetrics newMetrics) {
        super.initialiseTopicMetrics(newMetrics);

        // Seeds the fresh metrics with the retained value as a full value update, so a 40-byte
        // value records a value length of 40 and a delta length of 40.
        IBytes v = getRetainedBinaryValue();
        if (v != null) {
            recordValueUpdate(v);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final InternalTopicSpecification<V> getTopicSpecification() {
        // Both constructors take an InternalTopicSpecification<V>, and the cast relies on the
        // superclass returning the specification it was given.
        return (InternalTopicSpecification<V>) super.getTopicSpecification();
    }

    /**
     * @return the data type used to process updates.
     */
    protected final DataType<V> getDataType() {
        return getTopicSpecification().getDataType();
    }

    @Override
    public final IBytes getRetainedBinaryValue() {
        // Even when a topic view has caused binaryValue to be held, a non-retaining topic reports
        // no retained value.
        if (getTopicSpecification().retainsValue()) {
            synchronized (lock()) {
                return binaryValue;
            }
        }
        return null;
    }

    @Override
    public final IBytes getBinaryValueForTopicViewEvaluations() {
        // Ignores retainsValue, so topic views see the copy that storeValue keeps for them on
        // non-retaining topics.
        synchronized (lock()) {
            return binaryValue;
        }
    }

    @Override
    public void onNoTopicViewNeedsValue() {
        // Only the copy held for topic views is dropped; a retained value is the topic's state and
        // stays.
        if (!getTopicSpecification().retainsValue()) {
            setBinaryValue(null);
        }
    }

    /**
     * For a full value the delta length equals the value length: a 40-byte value records (40, 40).
     */
    private void recordValueUpdate(IBytes value) {
        recordValueUpdate(value, value);
    }

    /**
     * For an unchanged value the delta length is zero: a 40-byte value records (40, 0).
     */
    private void recordValueUpdateSameValue(IBytes value) {
        recordValueUpdate(value, IBytes.EMPTY_BYTES);
    }

    private void recordValueUpdate(IBytes value, IBytes delta) {
        getTopicMetrics().addValueUpdate(value.length(), delta.length());
    }

    /**
     * Records a delta update. When only values are published, the value
     * length is recorded as the delta length.
     *
     * @param value the new value
     * @param delta the delta
     */
    private void recordDeltaUpdate(IBytes value, IBytes delta) {
        // When only values are published, subscribers receive whole values, so that cost is
        // recorded. For a 100-byte value and a 12-byte delta this records (100, 12) normally and
        // (100, 100) when values only.
        int deltaLength = publishValuesOnly() ? value.length() : delta.length();
        getTopicMetrics().addDeltaUpdate(value.length(), deltaLength);
    }

    /**
     * Publish only values not deltas to multiplexers and
     * record their metrics as such.
     *
     * @return true if only sending topic values without deltas.
     */
    protected final boolean publishValuesOnly() {
        // The second test also covers data types without a binary delta type. Because diff would
        // need that type, completeUpdate and completeUpdateAsync check this before they ever call
        // diff or diffWithResult.
        return getTopicSpecification().publishesValuesOnly()
            || getDataType().serializedBinaryDeltaType() == null;
    }

    @Override
    protected void removeFromMetrics(TopicMetrics metrics) {
        super.removeFromMetrics(metrics);
        // Reverses addToMetrics for the retained value, so adding and then removing the same topic
        // leaves the totals unchanged.
        IBytes v = getRetainedBinaryValue();
        if (v != null) {
            metrics.addBytes(-v.length());
            // A value equal to the null representation would contribute bytes but not a value
            // count.
            metrics.addValues(
                isNullValue(v)
                    ? 0
                    :-1);
        }
    }

    @Override
    protected void addToMetrics(TopicMetrics metrics) {
        super.addToMetrics(metrics);
        // Only a retained value contributes, so non-retaining topics add nothing here even while a
        // topic view holds a copy.
        IBytes v = getRetainedBinaryValue();
        if (v != null) {
            metrics.addBytes(v.length());
            metrics.addValues(
                isNullValue(v)
                    ? 0
                    :1);
        }
    }

    /**
     * Broadcast an event to the multiplexers.
     *
     * @param event the event
     */
    private void forEachMultiplexer(BroadcastMultiplexerEvent event) {
        // The assertion message expects callers to hold the topic lock. With assertions disabled,
        // the broadcast goes ahead even for a removed topic.
        assert !isRemoved() : this + " is removed - lock not acquired?";

        getContext()
            .getMultiplexerManager()
            .broadcast(event);
    }

    final void setBinaryValue(IBytes value) {
        synchronized (lock()) {
            // After this line binaryValue == null means "no value" both for topics that were never
            // set and for null-capable topics set to the serialized null.
            binaryValue = isNullValue(value) ? null : value;
        }
    }

    final void setPreCommitBinaryValue(IBytes value) {
        synchronized (lock()) {
            // Uses the same normalization as setBinaryValue, so both copies agree on what "no
            // value" looks like.
            preCommitBinaryValue = isNullValue(value) ? null : value;
        }
    }

    /**
     * Compares against the old committed value, so it must run before setBinaryValue replaces it.
     * Going from 30 to 50 bytes adds 20 bytes. Going from 30 bytes to null subtracts 30 bytes and
     * one value. Going from null to 50 bytes adds 50 bytes and one value. Going from null to null
     * changes nothing.
     */
    protected void updateBytesAndValuesMetrics(IBytes newBytes) {
        boolean isCurrentlyNull = isNullValue(binaryValue);
        boolean willBeNull = isNullValue(newBytes);

        if (isCurrentlyNull) {
            if (!willBeNull) {
                getTopicMetrics().addBytes(newBytes.length());
                getTopicMetrics().addValues(1);
            }
        } else {
            if (willBeNull) {
                getTopicMetrics().addBytes(-binaryValue.length());
                getTopicMetrics().addValues(-1);
            } else {
                // The subtraction is done in long because one operand is cast, so the byte
                // difference cannot overflow int.
                getTopicMetrics().addBytes( newBytes.length() - (long) binaryValue.length());
            }
        }
    }

    /**
     * change in value, send to subscribers
     * @param messageSourceFactory
     */
    protected final void publishValueUpdate(LoadMessageFactory messageSourceFactory) {
        // Each multiplexer state receives the same factory and builds its own load message from
        // it.
        forEachMultiplexer(state -> state.publishValue(this, messageSourceFactory));
    }

    /**
     * Publish a value to replicas.
     * @param messageSourceFactory
     */
    protected final void publishValueToReplicas(LoadMessageFactory messageSourceFactory) {
        forEachMultiplexer(state -> state.publishValueToReplicas(this, messageSourceFactory));
    }

    /**
     * @param v1 original stored value
     * @param v2 new value
     * @param onNoChange action if no change
     * @param onDelta action with the delta bytes
     * @param onDeltaTooExpensive action if the delta is too costly to send
     */
    private void diff(Bytes v1, Bytes v2, Runnable onNoChange, Consumer<IBytes> onDelta, Runnable onDeltaTooExpensive) {
        // The type can be null, but callers reach this only after publishValuesOnly() returned
        // false, which rules null out.
        DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        diff(binaryDeltaType, getPath(), v1, v2, onNoChange, onDelta, onDeltaTooExpensive);
    }

    /**
     * Stores only the committed copy. The asynchronous after-actions use it because they already
     * advanced the pre-commit copy earlier. Non-retaining topics skip metrics and keep the value
     * only while a topic view needs it.
     */
    private void storeValue(IBytes binary) {
        if (!getTopicSpecification().retainsValue()) {
            if (topicViewNeedsValue()) {
                setBinaryValue(binary);
            }
        } else {
            updateBytesAndValuesMetrics(binary);
            setBinaryValue(binary);
        }
    }

    /**
     * Used by the synchronous paths, where logging has already happened inline, so both copies
     * move together.
     */
    private void storePreAndPostCommitValues(IBytes binary) {
        if (!getTopicSpecification().retainsValue()) {
            if (topicViewNeedsValue()) {
                setBinaryValue(binary);
            }
        } else {
            // Must come before setBinaryValue, because it reads the old committed value to compute
            // the byte and value changes.
            updateBytesAndValuesMetrics(binary);

            setPreCommitBinaryValue(binary);

            setBinaryValue(binary);
        }
    }

    /**
     * Advancing the pre-commit copy before the recovery log completes lets a following update diff
     * against this value as if it were already committed.
     */
    protected final void storePreCommitBinaryValue(IBytes binary) {
        if (getTopicSpecification().retainsValue()) {
            setPreCommitBinaryValue(binary);
        }
    }

    protected ValuePublisher createValuePublisher(UniversalTopicImpl<V>.ValueSupplier value) {
        // The binary is resolved when the publisher is created, not when it runs. For a supplier
        // built from an object, this is the single serialization.
        IBytes newBinary = value.getBinary();
        return () -> {
            // There are three outcomes: a non-retaining topic publishes statelessly, a retained
            // null representation removes the value, and any other value is sent as a load
            // message.
            if (!getTopicSpecification().retainsValue()) {
                forEachMultiplexer(state -> state.publishValueStateless(this, newBinary));
            } else if (isNullValue(newBinary)) {
                forEachMultiplexer(state -> state.publishValueRemoveValue(this, newBinary));
            } else {
                publishValueUpdate(mt -> new TopicLoadMessage(mt, newBinary));
            }
        };
    }

    protected DeltaPublisher createDeltaPublisher(UniversalTopicImpl<V>.ValueSupplier value) {
        return delta -> {
            // Resolved only when the delta is published. ValueSupplier caches the binary, so the
            // bytes match those already stored.
            IBytes newBinary = value.getBinary();
            // Records that deltas are only produced between non-null values.
            assert !isNullValue(newBinary);
            publishDeltaUpdate(mt -> new TopicLoadMessage(mt, newBinary), delta);
        };
    }

    @Override
    public final boolean isNullValue(IBytes binary) {
        // On DOUBLE, INT64 and STRING topics, the bytes the data type produces for a null object
        // also count as null. On every other type, only Java null does.
        return binary == null
            || (supportsNullValues() && binary.equals(getDataType().toBytes(null)));
    }

    /**
     * client and replica delta
     * @param loadMessageFactory
     * @param delta
     */
    protected final void publishDeltaUpdate(LoadMessageFactory loadMessageFactory, IBytes delta) {
        // Chooses the broadcast by topic state. CLUSTER topics use
        // publishDeltaToSubscribersValueToReplicas and all other states use publishDelta, and both
        // are given the same factory and delta.
        if (getTopicState() == TopicState.CLUSTER) {
            forEachMultiplexer(state -> state.publishDeltaToSubscribersValueToReplicas(
                this,
                loadMessageFactory,
                delta));
        } else {
            forEachMultiplexer(state -> state.publishDelta(
                this,
                loadMessageFactory,
                delta));
        }
    }


    /**
     * @return the data to use for delta calculation during pre-commit
     */
    @Override
    public IBytes getPreCommitBinaryValue() {
        // Every update path reads this inside synchronized(lock()), which the assertion checks
        // when assertions are enabled.
        assert Thread.holdsLock(lock()) : "has lock for " + this;
        return preCommitBinaryValue;
    }

    @Override
    public final TopicRemovalMonitor getTopicRemovalMonitor() {
        return topicRemovalMonitor;
    }

    /**
     * @return the data to use for delta calculation
     */
    private IBytes getPreCommitBinaryValueForDeltaCalculation() {
        // Returns null only when there is no value and the type is not null-capable. Callers then
        // fail the delta with DELTA_WITHOUT_VALUE or IncompatibleTopicStateException.
        IBytes v = getPreCommitBinaryValue();
        // For example, a STRING topic whose value is null can still take a delta, because the
        // delta is applied to the serialized null.
        if (v == null && supportsNullValues()) {
            // null-capable types apply deltas to the serialized null value
            return valueToIBytes(null);
        }
        return v;
    }

    protected void validate(UniversalTopicImpl<V>.ValueSupplier value) throws InvalidDataException {
        // Validation forces the binary form of the supplier, serializing it once if it was built
        // from an object.
        if (getTopicSpecification().validatesValues()) {
            getDataType().validate(value.getBinary());
        }
    }

    /**
     * Stores the initial value of the topic.
     */
    @Override
    public LoadMessageFactory storeInitialValue(OperationType operationType, IBytes initialBinary) {
        synchronized (lock()) {
            // Performs no removal check, no recovery logging and no publication. The caller uses
            // the returned factory to build the load message.
            TopicState oldState = getTopicState();
            TopicState nextState = oldState.nextOnUpdate(operationType);

            // For REPLICA, the state must move from REPLICA to REPLICA_UPDATED. For any other
            // operation, the assertion expects the state to stay the same.
            if (operationType == OperationType.REPLICA) {
                assert oldState == TopicState.REPLICA && nextState == TopicState.REPLICA_UPDATED : this;
                setTopicState(nextState);
            } else {
                assert oldState == nextState : this;
            }

            // Only the committed copy and the metrics change; the pre-commit copy is left as it
            // was.
            storeValue(initialBinary);
            recordValueUpdate(initialBinary);
        }
        // Notified after the lock is released.
        getTopicRemovalMonitor().onUpdate();
        // The factory captures initialBinary, so the message carries exactly the value stored
        // above.
        return mt -> new TopicLoadMessage(mt, initialBinary);
    }

    /**
     * Updates a stateless topic directly after creation
     * @param initialBinary
     */
    @Override
    public final void publishInitialStatelessValue(IBytes initialBinary) {
        // Time series topics are excluded by assertion only.
        assert !(this instanceof TimeSeriesTopicImpl) : this;

        synchronized (lock()) {
            // Skips state checks, logging and storage. The publisher takes its stateless branch
            // when the topic does not retain values, and topic views are then evaluated with no
            // old value.
            createValuePublisher(new ValueSupplier(initialBinary)).publishValue();
            evaluateTopicViewsOnUpdate(null, null, null, initialBinary);
        }
    }

    /**
     * Update directly from a publish
     * @param operationType
     * @param newBinary
     * @return result of the update
     */
    @Override
    public final UpdateResult internalUpdate(OperationType operationType, IBytes newBinary) {
        return internalUpdate(operationType, new ValueSupplier(newBinary));
    }

    /**
     * Update directly from a ValueSupplier.
     *
     * @param operationType
     * @param supplier
     * @return result of the update
     */
    protected final UpdateResult internalUpdate(
            OperationType operationType,
            UniversalTopicImpl<V>.ValueSupplier supplier) {
        synchronized (lock()) {
            // The state check, store, publish and stream counter bump all run under one lock, so
            // no other update can interleave with them.
            UpdateResult updateResult = setValue(operationType, supplier);
            // A successful plain update bumps streamInstanceId, which makes any previously created
            // update stream invalid. A failed update leaves existing streams valid.
            maybeInvalidateOtherStream(updateResult);
            return updateResult;
        }
    }

    /**
     * Asynchronous update directly from a publish
     * @param operationType
     * @param newBinary
     * @return result of the update
     */
    @Override
    public final CompletionStage<?> updateAsync(OperationType operationType, IBytes newBinary) {
        // Wraps the raw bytes in a supplier so the object form is only deserialized if something
        // asks for it.
        return internalUpdateAsync(operationType, new ValueSupplier(newBinary));
    }

    /**
     * Asynchronous update directly from a ValueSupplier.
     *
     * @param operationType
     * @param supplier
     * @return result of the update
     */
    protected final CompletionStage<?> internalUpdateAsync(
            OperationType operationType,
            UniversalTopicImpl<V>.ValueSupplier supplier) {
        synchronized (lock()) {
            // Here success means the stage was not already completed exceptionally when returned.
            CompletionStage<?> updateResult = setValueAsync(operationType, supplier);
            // A stage that fails later, for example in the recovery logger, still bumps the
            // counter.
            maybeInvalidateOtherStream(updateResult);
            return updateResult;
        }
    }

    /**
     * Update value. The source can be handled differently
     * depending on {@link OperationType}.
     *
     * @param operationType
     * @param value
     * @return result of the update
     */
    private UpdateResult setValue(OperationType operationType, UniversalTopicImpl<V>.ValueSupplier value) {
        // Removal, then the state transition, then validation are checked before completeUpdate. A
        // rejected update therefore changes neither the state, the value nor the log.
        try {
            if (isRemoved()) {
                return UpdateResult.fromErrorReason(
                    ErrorReasonException.MISSING_TOPIC, "Topic does not exist.");
            }

            final TopicState currentState = getTopicState();
            final TopicState nextState = currentState.nextOnUpdate(operationType);
            // nextOnUpdate returns null when the operation is not allowed in the current state.
            if (nextState == null) {
                I18nLogger.Translation message = I18nUtils.formatMessage(
                    "TOPIC_UPDATE_INCOMPATIBLE_STATE_UPDATE", this, currentState, operationType);
                LOG.warn(message);
                return UpdateResult.fromErrorReason(ErrorReason.INCOMPATIBLE_STATE, message.getText());
            }

            // Throws InvalidDataException when the specification validates values and the data
            // type rejects the binary.
            validate(value);

            completeUpdate(operationType, value, currentState, nextState);

            return UpdateResult.SUCCESS;

        } catch (NotPartitionOwnerException ex) {
            LOG.debug("Update when not partition owner", ex);
            return UpdateResult.fromErrorReason(
                ErrorReason.CLUSTER_REPARTITION,
                "Update failed because server is not the partition owner.");

        } catch (InvalidDataException ex) {
            String message = logUpdateFailed(ex);
            return UpdateResult.fromErrorReason(ErrorReasonException.UPDATE_FAILED, message);
        }
    }

    /**
     * Update value asynchronously. The source can be handled differently
     * depending on {@link OperationType}.
     *
     * @param operationType
     * @param value
     * @return result of the update
     */
    private CompletionStage<?> setValueAsync(
        OperationType operationType,
        UniversalTopicImpl<V>.ValueSupplier value) {

        // Mirrors setValue, but reports each failure as an exceptionally completed stage instead
        // of an UpdateResult.
        try {
            if (isRemoved()) {
                return CompletableFutures.failedFuture(
                    new NoSuchTopicException("Topic does not exist."));
            }

            final TopicState currentState = getTopicState();
            final TopicState nextState = currentState.nextOnUpdate(operationType);
            if (nextState == null) {
                I18nLogger.Translation message = I18nUtils.formatMessage(
                    "TOPIC_UPDATE_INCOMPATIBLE_STATE_UPDATE", this, currentState, operationType);

                // Recovery operations log the incompatible state at debug level and all other
                // operations at warn level; both fail the same way.
                if (operationType == OperationType.FILE_RECOVERY || operationType == OperationType.CLUSTER_RECOVERY) {
                    LOG.debug(message);
                } else {
                    LOG.warn(message);
                }
                return CompletableFutures.failedFuture(new IncompatibleTopicStateException(message.getText()));
            }

            validate(value);

            // The recovery logger's outcome arrives through the returned stage, so no
            // NotPartitionOwnerException is caught here.
            return completeUpdateAsync(operationType, value, currentState, nextState);

        } catch (InvalidDataException ex) {
            String message = logUpdateFailed(ex);
            return CompletableFutures.failedFuture(new UpdateFailedException(message));
        }
    }

    private String logUpdateFailed(InvalidDataException ex) {
        // Builds one message from the topic type, path, data type name and validation error, logs
        // it at warn level and returns its text for the caller's error.
        I18nLogger.Translation message =
            I18nUtils.formatMessage(
                "TOPIC_UPDATE_FAILED",
                getTopicType(),
                getPath(),
                getDataType().getTypeName(),
                ex.getMessage());
        LOG.warn(message);
        return message.getText();
    }

    /**
     * @param operationType
     * @param value
     * @throws NotPartitionOwnerException
     */
    private void completeUpdate(
        OperationType operationType,
        UniversalTopicImpl<V>.ValueSupplier value,
        TopicState currentState,
        TopicState nextState
        ) throws NotPartitionOwnerException {

        // Picks the completion path. With no current value, a retained null is "same value" and
        // anything else is a new value with oldValue null. With values-only or suppressed deltas,
        // the bytes are compared. Otherwise diff picks no change, a delta, or a full value when
        // the delta would cost too much.
        final IBytes currentBinary = getPreCommitBinaryValue();
        final IBytes newBinary = value.getBinary();
        if (currentBinary == null) {
            // A non-retaining topic never stores a pre-commit copy, so currentBinary is always
            // null for it and every update takes completeUpdateNewValue and is published.
            if (getTopicSpecification().retainsValue() && isNullValue(newBinary)) {
                // still no value
                completeUpdateSameValue(operationType, currentState, nextState, newBinary);
            } else {
                completeUpdateNewValue(operationType, currentState, nextState, null, value);
            }
        } else if (publishValuesOnly() || suppressDeltaCalculation(operationType, currentState)) {
            // Compares contents, so resending identical bytes publishes nothing and only records a
            // zero-length delta.
            if (currentBinary.equalBytes(newBinary)) {
                completeUpdateSameValue(operationType, currentState, nextState, newBinary);
            } else {
                completeUpdateNewValue(operationType, currentState, nextState, currentBinary, value);
            }
        } else {
            // rethrow wraps each completion call, which can throw NotPartitionOwnerException, so
            // it fits the Runnable and Consumer that diff expects.
            diff(
                currentBinary,
                newBinary,
                LambdaCheckedExceptionWorkarounds.rethrow(() -> completeUpdateSameValue(operationType, currentState, nextState, newBinary)), // < unchanged
                LambdaCheckedExceptionWorkarounds.rethrow(deltaBytes -> completeValueUpdateWhichProducesDelta(operationType, currentState, nextState, currentBinary, value, deltaBytes)), // < value changed and delta calculated
                LambdaCheckedExceptionWorkarounds.rethrow(() -> completeUpdateNewValue(operationType, currentState, nextState, currentBinary, value))); // < changed but delta is too costly to send
        }
    }

    private CompletionStage<?> completeUpdateAsync(
        OperationType operationType,
        UniversalTopicImpl<V>.ValueSupplier value,
        TopicState currentState,
        TopicState nextState) throws InvalidDataException {

        // Same case selection as completeUpdate, but each branch returns its stage.
        final IBytes currentBinary = getPreCommitBinaryValue();
        final IBytes newBinary = value.getBinary();
        if (currentBinary == null) {
            if (getTopicSpecification().retainsValue() && isNullValue(newBinary)) {
                // still no value
                return completeUpdateSameValueAsync(operationType, currentState, nextState, newBinary);
            }
            return completeUpdateNewValueAsync(operationType, currentState, nextState, null, value);
        }

        if (publishValuesOnly() || suppressDeltaCalculation(operationType, currentState)) {
            if (currentBinary.equalBytes(newBinary)) {
                return completeUpdateSameValueAsync(operationType, currentState, nextState, newBinary);
            }
            return completeUpdateNewValueAsync(operationType, currentState, nextState, currentBinary, value);
        }

        // diffWithResult is used instead of diff so the chosen branch's stage can be returned.
        return diffWithResult(
            currentBinary,
            newBinary,
            () -> completeUpdateSameValueAsync(operationType, currentState, nextState, newBinary),
            deltaBytes -> completeValueUpdateWhichProducesDeltaAsync(
                operationType,
                currentState,
                nextState,
                currentBinary,
                value,
                deltaBytes),
            () -> completeUpdateNewValueAsync(operationType, currentState, nextState, currentBinary, value));
    }

    /**
     * Recovery and fanout updates, and REPLICA updates once the topic is already REPLICA_UPDATED,
     * skip delta calculation; identical bytes are still detected. A REPLICA update on a topic in
     * state REPLICA still computes a delta.
     */
    private static boolean suppressDeltaCalculation(
        OperationType operationType,
        TopicState currentState) {

        switch (operationType) {
            case FILE_RECOVERY:
            case CLUSTER_RECOVERY:
            case FANOUT:
                return true;
            case REPLICA:
                return currentState == TopicState.REPLICA_UPDATED;
            default:
                return false;
        }
    }

    /**
     * Completes an update which resulted in a new value which is not the same as
     * the previous value.
     *
     * @param operationType type of operation
     * @param oldState state before the update
     * @param nextState state after the update
     * @param oldValue prior (pre-commit) value
     * @param value the new value
     * @throws NotPartitionOwnerException
     */
    private void completeUpdateNewValue(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes oldValue,
        UniversalTopicImpl<V>.ValueSupplier value) throws NotPartitionOwnerException {

        // Promoting first means the recovery log receives the mapping record before the value
        // record.
        maybePromoteForValue(
            operationType,
            oldState,
            nextState);

        IBytes newBinary = value.getBinary();
        if (getTopicSpecification().retainsValue()) {
            // Only retained values are logged. If the logger throws, neither copy has changed yet
            // and nothing has been published.
            logValue(operationType, newBinary);
        }

        storePreAndPostCommitValues(newBinary);

        // Published after both copies are stored, and before metrics and topic views run in
        // afterUpdate.
        createValuePublisher(value).publishValue();

        afterUpdate(oldValue, newBinary);
    }

    private CompletionStage<?> completeUpdateNewValueAsync(
        OperationType operationType,
        TopicState currentState,
        TopicState nextState,
        IBytes oldValue,
        UniversalTopicImpl<V>.ValueSupplier value) {

        maybePromoteForValue(
            operationType,
            currentState,
            nextState);

        IBytes newBinary = value.getBinary();
        // Advanced now so a following update diffs against this value; the committed copy waits
        // for the after-action.
        storePreCommitBinaryValue(newBinary);

        // Created before the action is queued, so the binary it publishes is resolved now.
        final ValuePublisher valuePublisher = createValuePublisher(value);

        final Runnable afterAction = () -> {
            storeValue(newBinary);

            valuePublisher.publishValue();

            afterUpdate(oldValue, newBinary);
        };

        if (getTopicSpecification().retainsValue()) {
            // The returned stage is the logger's, so callers see whether the value record was
            // written.
            return logValueAsync(operationType, newBinary, afterAction);
        } else {
            // value not retained, so not logged; still run the action in after-action order
            getContext().getRecoveryLogger().executeInAfterActionOrderAsync(operationType, this, afterAction);

            // Completes at once because nothing was logged, even though the after-action may not
            // have run yet.
            return CompletableFuture.completedFuture(null);
        }
    }

    private CompletionStage<?> logValueAsync(OperationType operationType, IBytes newBinary, Runnable afterAction) {
        return getContext().getRecoveryLogger().updateValueAsync(operationType, this, newBinary, afterAction);
    }

    private void afterUpdate(IBytes oldValue, IBytes newBinary) {
        // Metrics, then topic views with the old and new values, then the removal monitor; every
        // changed-value path ends this way.
        recordValueUpdate(newBinary);

        evaluateTopicViewsOnUpdate(null, oldValue, null, newBinary);

        getTopicRemovalMonitor().onUpdate();
    }

    private void afterValueUpdateWhichProducesDelta(IBytes oldValue, IBytes newBinary, IBytes delta) {
        // Records the computed delta length as is; this path only runs when deltas are published.
        recordValueUpdate(newBinary, delta);

        evaluateTopicViewsOnUpdate(null, oldValue, delta, newBinary);

        getTopicRemovalMonitor().onUpdate();
    }

    private void afterDeltaUpdate(IBytes oldValue, IBytes newBinary, IBytes delta) {
        // Unlike the previous method, uses recordDeltaUpdate, which records the value length when
        // only values are published.
        recordDeltaUpdate(newBinary, delta);

        evaluateTopicViewsOnUpdate(null, oldValue, delta, newBinary);

        getTopicRemovalMonitor().onUpdate();
    }

    private void completeUpdateSameValue(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes newBinary) {

        maybePromoteForValue(
            operationType,
            oldState,
            nextState);

        // An unchanged value normally publishes nothing. Only a replicated topic under cluster
        // recovery re-sends to its replicas.
        if (isReplicated() && operationType == OperationType.CLUSTER_RECOVERY) {
            assert nextState == TopicState.CLUSTER : nextState;

            // on cluster recovery the unchanged value is still sent to replicas
            if (isNullValue(newBinary)) {
                // A null value is sent as a load message built from newBinary; otherwise
                // republishValueToReplicas is called with just the topic.
                publishValueToReplicas(mt -> new TopicLoadMessage(mt, newBinary));
            } else {
                forEachMultiplexer(state -> state.republishValueToReplicas(this));
            }
        }

        // Counts as an update with a zero-length delta.
        recordValueUpdateSameValue(newBinary);

        getTopicRemovalMonitor().onUpdate();
    }

    private CompletionStage<?> completeUpdateSameValueAsync(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes newBinary) {

        // Runs synchronously because nothing is logged for an unchanged value.
        completeUpdateSameValue(operationType, oldState, nextState, newBinary);

        return CompletableFuture.completedFuture(null);
    }

    /**
     * @param operationType
     * @param oldState
     * @param nextState
     * @param oldValue
     * @param value
     * @param delta
     * @throws NotPartitionOwnerException
     */
    private void completeValueUpdateWhichProducesDelta(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes oldValue,
        UniversalTopicImpl<V>.ValueSupplier value,
        IBytes delta) throws NotPartitionOwnerException {

        // The delta record is logged before anything is stored. If the logger throws
        // NotPartitionOwnerException, neither copy changes and nothing is published.
        maybePromoteThenLogDelta(
            operationType,
            oldState,
            nextState,
            delta);

        final IBytes newBinary = value.getBinary();

        // Both copies advance to the full new value, not to the delta.
        storePreAndPostCommitValues(newBinary);

        createDeltaPublisher(value).publishDelta(delta);

        afterValueUpdateWhichProducesDelta(oldValue, newBinary, delta);
    }


    private CompletionStage<?> completeValueUpdateWhichProducesDeltaAsync(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes oldValue,
        UniversalTopicImpl<V>.ValueSupplier value,
        IBytes delta) {

        // Promotion is left to maybePromoteThenLogDeltaAsync; only the pre-commit copy moves here.
        final IBytes newBinary = value.getBinary();
        storePreCommitBinaryValue(newBinary);

        final DeltaPublisher deltaPublisher = createDeltaPublisher(value);

        // The after-action commits, publishes the delta and records metrics once the delta record
        // has been handled by the logger.
        return maybePromoteThenLogDeltaAsync(
            operationType,
            oldState,
            nextState,
            delta,
            () -> {
                storeValue(newBinary);

                deltaPublisher.publishDelta(delta);

                afterValueUpdateWhichProducesDelta(oldValue, newBinary, delta);
            });
    }

    /**
     * Only three operations may change state. CLUSTER_RECOVERY and APPLICATION must leave the
     * state APPLICATION, and REPLICA must move it from REPLICA to REPLICA_UPDATED. Any other
     * operation throws AssertionError even with assertions disabled.
     */
    private void logPromotion(TopicState oldState, OperationType operationType) {
        switch (operationType) {
            case CLUSTER_RECOVERY:
            case APPLICATION:
                assert getTopicState() == TopicState.APPLICATION : this;
                break;
            case REPLICA:
                assert oldState == TopicState.REPLICA && getTopicState() == TopicState.REPLICA_UPDATED : this;
                break;
            default:
                throw new AssertionError("Unexpected operationType " + operationType + " for update to " + this);
        }
        // A replicated topic is expected never to be promoted out of FILE state.
        assert oldState != TopicState.FILE || !isReplicated() : this;
        // Records the transition from oldState, which must already be replaced by the new state
        // through setTopicState.
        getContext().getRecoveryLogger().addMappingRecord(operationType, oldState, this);
    }


    /**
     * @param operationType
     * @param binary
     * @throws NotPartitionOwnerException
     */
    private void logValue(OperationType operationType, IBytes binary) throws NotPartitionOwnerException {
        // Writes a full value record for this topic; it throws if this server is not the partition
        // owner.
        getContext().getRecoveryLogger().updateValue(operationType, this, binary);
    }

    /**
     * Promote to the next state if it differs and log the promotion.
     *
     * @param operationType
     * @param oldState
     * @param nextState
     */
    private void maybePromoteForValue(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState) {

        // When the states are equal, nothing is changed and no mapping record is written.
        if (oldState != nextState) {
            setTopicState(nextState);
            logPromotion(oldState, operationType);
        }
    }

    /**
     * Promote if necessary and then log delta recovery record
     */
    private void maybePromoteThenLogDelta(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes delta) throws NotPartitionOwnerException {

        // The mapping record, if any, is always written before the delta record.
        final RecoveryLogger recoveryLogger = getContext().getRecoveryLogger();

        maybePromoteForValue(
            operationType,
            oldState,
            nextState);

        recoveryLogger.updateDelta(operationType, this, delta);
    }

    private CompletionStage<?> maybePromoteThenLogDeltaAsync(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes delta,
        Runnable afterAction
    ) {
        final RecoveryLogger recoveryLogger = getContext().getRecoveryLogger();

        maybePromoteForValue(
            operationType,
            oldState,
            nextState);

        // The stage and the after-action's timing are both controlled by the recovery logger.
        return recoveryLogger.updateDeltaAsync(operationType, this, delta, afterAction);
    }

    /**
     * Apply a delta. The source can be handled differently
     * depending on {@link OperationType}.
     *
     * @param operationType
     * @param delta
     * @return result of the update
     */
    @Override
    public final UpdateResult internalApplyDelta(OperationType operationType, IBytes delta) {
        synchronized (lock()) {
            // applyDelta requires an unchanged state, so a delta applied this way never promotes
            // the topic.
            UpdateResult response = applyDelta(operationType, delta);
            maybeInvalidateOtherStream(response);
            return response;
        }
    }

    /**
     * Apply a patch delta. The source can be handled differently
     * depending on {@link OperationType}.
     *
     * @param operationType
     * @param delta
     * @return future to get the pre-commit value after the patch
     */
    @Override
    public final CompletionStage<IBytes> applyPatchDelta(OperationType operationType, IBytes delta) {
        synchronized (lock()) {
            // Uses content equality for the no-effect check, and accepts any non-null next state.
            // Unlike applyDeltaAsync, a patch can therefore promote the topic.
            final CompletionStage<?> result = applyDeltaAsync(operationType, delta, Objects::equals, (x, y) -> (y != null));
            maybeInvalidateOtherStream(result);

            // Read after the pre-commit copy was advanced synchronously, so it holds the patched
            // value. It holds the unchanged value when the patch had no effect or failed early,
            // and null on a non-retaining topic.
            final IBytes newValue = getPreCommitBinaryValue();

            // The caller gets the value only once the logged stage completes, and sees the same
            // failure if it fails.
            return result.thenApply(x -> newValue);
        }
    }

    private boolean supportsNullValues() {
        return supportsNullValues(getTopicType());
    }

    static boolean supportsNullValues(TopicType type) {
        // Static so callers can test a type before a topic exists.
        return NULL_CAPABLE.contains(type);
    }

    @FunctionalInterface
    protected interface ValuePublisher {

        /**
         * Publishes the value to all subscribers.
         */
        void publishValue();
    }

    @FunctionalInterface
    protected interface DeltaPublisher {

        /**
         * Publishes a delta to all subscribers.
         *
         * @param delta
         */
        void publishDelta(IBytes delta);
    }

    /**
     * Supplies a value as an object or as bytes. Calls to
     * {@link #getObject()} or {@link #getBinary()} will result in no more
     * than one deserialise or serialize being performed.
     */
    @ThreadSafe
    protected final class ValueSupplier {

        /**
         * Each source replaces itself with a constant supplier after its first use, so later calls
         * return the cached result.
         */
        private volatile Supplier<V> objectSource;

        private volatile Supplier<IBytes> binarySource;

        /**
         * Deserialize the value lazily if the object is required.
         * @param binary
         */
        ValueSupplier(IBytes binary) {
            this.objectSource = () -> {
                // deserialize
                V v = getDataType().readValue(binary);
                // Caches the decoded object, so the next getObject call skips readValue.
                this.objectSource = () -> v;
                return v;
            };
            // The binary is already known, so getBinary never serializes for this constructor.
            this.binarySource = () -> binary;
        }

        /**
         * Create the object and its serialized value lazily.
         * @param objectFactory
         */
        ValueSupplier(Supplier<V> objectFactory) {
            this.objectSource = () -> {
                // lazy create
                V v = objectFactory.get();
                this.objectSource = () -> v;
                return v;
            };
            this.binarySource = () -> {
                // serialize
                IBytes b = valueToIBytes(getObject());
                this.binarySource = () -> b;
                return b;
            };
        }

        V getObject()  throws InvalidDataException {
            return objectSource.get();
        }

        IBytes getBinary() {
            return binarySource.get();
        }
    }

    @Override
    public final UpdateStreamId createUpdateStream(int partitionId, int streamGeneration) {
        synchronized (lock()) {
            // Each new stream bumps the counter and so invalidates every earlier stream; only the
            // newest id matches.
            streamInstanceId++;
            // Only replicated topics put the partition and generation into the id.
            return isReplicated()
                ? new UpdateStreamId(getTopicId(), streamInstanceId, partitionId, streamGeneration)
                : new UpdateStreamId(getTopicId(), streamInstanceId);
        }
    }

    @Override
    public final boolean isStreamValid(UpdateStreamId expectedStreamId) {
        synchronized (lock()) {
            // Partition and generation are not compared, only the topic id and instance id.
            return getTopicId() == expectedStreamId.getTopicId()
                && streamInstanceId == expectedStreamId.getInstanceId();
        }
    }

    @Override
    public final CompletionStage<?> internalStreamSetValue(
                    OperationType operationType,
                    UpdateStreamId expectedStreamId,
                    IBytes byteValue) {

        synchronized (lock()) {
            // isStreamValid takes the same lock again, which is allowed because Java monitors are
            // reentrant.
            if (!isStreamValid(expectedStreamId)) {
                return CompletableFutures.failedFuture(
                    new InvalidUpdateStreamException("Update was not applied because update stream is invalid."));
            }

            // getValueSupplier can be overridden to supply the value in another form.
            CompletionStage<?> updateResult = setValueAsync(operationType, getValueSupplier(byteValue));
            // The rule is inverted for streams. A failure bumps the counter and ends this stream,
            // while success leaves it valid for its next update.
            maybeInvalidateThisStream(updateResult);
            return updateResult;
        }
    }

    /**
     * Wraps raw bytes so the object form is deserialized only on demand.
     */
    protected UniversalTopicImpl<V>.ValueSupplier getValueSupplier(IBytes value) {
        return new ValueSupplier(value);
    }

    @Override
    public final CompletionStage<?> internalStreamApplyDelta(
                    OperationType operationType,
                    UpdateStreamId expectedStreamId,
                    IBytes delta) {

        synchronized (lock()) {
            if (!isStreamValid(expectedStreamId)) {
                return CompletableFutures.failedFuture(
                    new InvalidUpdateStreamException("Delta was not applied because update stream is invalid."));
            }

            // Subclasses can change delta handling through streamApplyDelta.
            CompletionStage<?> result = streamApplyDelta(operationType, delta);
            maybeInvalidateThisStream(result);
            return result;
        }
    }

    @Override
    public void rollbackUncommittedUpdates() {
        synchronized (lock()) {
            // Resets the pre-commit copy to the committed value, discarding values advanced by
            // asynchronous updates whose after-actions have not run yet. It also invalidates every
            // update stream.
            setPreCommitBinaryValue(getRetainedBinaryValue());
            streamInstanceId++;
        }
    }

    /**
     * Applies a delta received through an update stream. Subclasses may override.
     * @param operationType
     * @param delta
     * @return result of the update
     */
    protected CompletionStage<?> streamApplyDelta(
        OperationType operationType,
        IBytes delta) {

        // Both tests compare by reference. A delta has no effect only if apply returned the same
        // object, and the state must be the same enum constant, so stream deltas never promote.
        return applyDeltaAsync(operationType, delta, (x, y) -> (x == y), (x, y) -> (x == y));
    }

    protected final UpdateResult applyDelta(OperationType operationType, IBytes delta) {
        // Checks run in order: delta support, removal, a current value, then an unchanged state.
        final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        if (binaryDeltaType == null) {
            return UpdateResult.fromErrorReason(
                ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Applying a delta failed because they are not supported by the datatype");
        }

        if (isRemoved()) {
            return UpdateResult.fromErrorReason(
                ErrorReasonException.MISSING_TOPIC,
                "Delta was not applied because the topic has been removed");
        }

        final IBytes currentBinary = getPreCommitBinaryValueForDeltaCalculation();
        if (currentBinary == null) {
            return UpdateResult.fromErrorReason(
                ErrorReasonException.DELTA_WITHOUT_VALUE,
                "Applying a delta failed because the topic does not have a value.");
        }

        final TopicState oldState = getTopicState();
        final TopicState nextState = oldState.nextOnUpdate(operationType);
        // Synchronous deltas require an unchanged state; an update that would promote the topic is
        // rejected.
        if (oldState != nextState) {
            I18nLogger.Translation message = I18nUtils.formatMessage(
                "TOPIC_UPDATE_INCOMPATIBLE_STATE_DELTA", this, oldState, operationType);
            LOG.warn(message);
            return UpdateResult.fromErrorReason(ErrorReason.INCOMPATIBLE_STATE, message.getText());
        }

        try {
            applyDelta(operationType, delta, binaryDeltaType, currentBinary, nextState);

            return UpdateResult.SUCCESS;

        } catch (NotPartitionOwnerException ex) {
            LOG.debug("Update when not partition owner", ex);
            return UpdateResult.fromErrorReason(
                ErrorReason.CLUSTER_REPARTITION,
                "Update failed because server is not the partition owner.");
        } catch (InvalidDataException ex) {
            String message = logUpdateFailed(ex);
            return UpdateResult.fromErrorReason(ErrorReasonException.UPDATE_FAILED, message);
        }
    }

    /**
     * @param operationType
     * @param delta
     * @param binaryDeltaType
     * @param currentBinary
     * @param state
     * @throws NotPartitionOwnerException
     */
    private void applyDelta(
        OperationType operationType,
        IBytes delta,
        DeltaType<Bytes, BinaryDelta> binaryDeltaType,
        IBytes currentBinary,
        TopicState state) throws NotPartitionOwnerException {

        // Both readDelta and validate can throw InvalidDataException, which the caller turns into
        // UPDATE_FAILED.
        final BinaryDelta deltaObject = binaryDeltaType.readDelta(delta);
        final IBytes newBinary = IBytes.toIBytes(binaryDeltaType.apply(currentBinary, deltaObject));

        // Compared by reference. This synchronous path reuses completeDeltaSameValueAsync and
        // ignores the stage it returns.
        if (newBinary == currentBinary) {
            // delta has no effect
            completeDeltaSameValueAsync(operationType, state, state, currentBinary, delta);
        } else {
            UniversalTopicImpl<V>.ValueSupplier newValue = new ValueSupplier(newBinary);
            validate(newValue);

            // When the full value is cheaper than the delta, a value record is logged and the
            // value is published. Otherwise the delta is logged and is published unless only
            // values are published.
            if (binaryDeltaType.isValueCheaper(newBinary, deltaObject)) {
                // No promotion is needed before this value record, because the state check above
                // guarantees the state is unchanged.
                logValue(operationType, newBinary);
                storePreAndPostCommitValues(newBinary);
                createValuePublisher(newValue).publishValue();
            } else {
                maybePromoteThenLogDelta(operationType, state, state, delta);
                storePreAndPostCommitValues(newBinary);
                if (publishValuesOnly()) {
                    createValuePublisher(newValue).publishValue();
                } else {
                    createDeltaPublisher(newValue).publishDelta(delta);
                }
            }
            // Runs for both branches, recording delta metrics against the value held before the
            // delta.
            afterDeltaUpdate(currentBinary, newBinary, delta);
        }
    }

    /**
     * Apply a delta asynchronously. The source can be handled differently
     * depending on {@link OperationType}.
     *
     * @param operationType
     * @param delta
     * @return result of the update
     */
    @Override
    public final CompletionStage<?> applyDeltaAsync(OperationType operationType, IBytes delta) {
        synchronized (lock()) {
            // Reference comparisons: the state must stay the same constant, and a no-effect delta
            // is detected only by identity.
            final CompletionStage<?> result = applyDeltaAsync(
                operationType,
                delta,
                (x,y) -> (x == y),
                (x,y) -> (x == y));
            // Any non-failed stage invalidates open update streams, even if the logger later fails
            // it.
            maybeInvalidateOtherStream(result);
            return result;
        }
    }

    private CompletionStage<?> applyDeltaAsync(OperationType operationType, IBytes delta,
            BiPredicate<IBytes, IBytes>equalValues, BiPredicate<TopicState, TopicState>validStateTransition) {

        final DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();
        if (binaryDeltaType == null) {
            return CompletableFutures.failedFuture(new IncompatibleTopicException(
                "Applying a delta failed because they are not supported by the datatype"));
        }
        if (isRemoved()) {
            return CompletableFutures.failedFuture(new NoSuchTopicException("Delta was not applied because the topic has been removed"));
        }
        // For a null-capable type with no value, this is the serialized null, so the delta applies
        // to that.
        final IBytes currentBinary = getPreCommitBinaryValueForDeltaCalculation();
        if (currentBinary == null) {
            return CompletableFutures.failedFuture(new IncompatibleTopicStateException("Applying a delta failed because the topic does not have a value."));
        }

        final TopicState oldState = getTopicState();
        final TopicState nextState = oldState.nextOnUpdate(operationType);
        // The predicate decides whether promotion is allowed. applyPatchDelta accepts any non-null
        // next state, while the other callers require the state to stay the same.
        if (!validStateTransition.test(oldState, nextState)) {
            I18nLogger.Translation message = I18nUtils.formatMessage(
                "TOPIC_UPDATE_INCOMPATIBLE_STATE_DELTA", this, oldState, operationType);
            LOG.warn(message);
            return CompletableFutures.failedFuture(new IncompatibleTopicStateException(message.getText()));
        }

        try {
            // Exceptions other than InvalidDataException propagate to the caller.
            return applyDeltaAsync(operationType, delta, binaryDeltaType, currentBinary, equalValues, oldState, nextState);
        } catch (InvalidDataException ex) {
            String message = logUpdateFailed(ex);
            return CompletableFutures.failedFuture(new UpdateFailedException(message));
        }
    }

    /**
     * @param operationType
     * @param delta
     * @param binaryDeltaType
     * @param currentBinary
     * @param equalValues
     * @param oldState
     * @param nextState
     * @throws InvalidDataException
     */
    private CompletionStage<?> applyDeltaAsync(
            OperationType operationType,
            IBytes delta,
            DeltaType<Bytes, BinaryDelta> binaryDeltaType,
            IBytes currentBinary,
            BiPredicate<IBytes, IBytes>equalValues,
            TopicState oldState,
            TopicState nextState) throws InvalidDataException {

        // The delta is decoded and applied to the pre-commit copy before anything changes, so a
        // malformed delta leaves the topic untouched.
        final BinaryDelta deltaObject = binaryDeltaType.readDelta(delta);
        final IBytes newBinary = IBytes.toIBytes(binaryDeltaType.apply(currentBinary, deltaObject));

        // The caller's predicate sets the no-effect test: content equality for patches and
        // reference identity otherwise.
        if (equalValues.test(currentBinary, newBinary)) {
            // delta has no effect
            return completeDeltaSameValueAsync(operationType, oldState, nextState, newBinary, delta);
        }

        UniversalTopicImpl<V>.ValueSupplier newValue = new ValueSupplier(newBinary);
        // Validation runs on the result of the delta, not on the delta itself.
        validate(newValue);

        // The cheaper form decides both the log record type and what is published.
        if (binaryDeltaType.isValueCheaper(newBinary, deltaObject)) {
            return completeDeltaUpdateNewValueAsync(operationType, oldState, nextState, currentBinary, newValue, delta);
        }
        return completeDeltaUpdateAsync(operationType, oldState, nextState, currentBinary, newValue, delta);
    }

    /**
     * Logs, stores and publishes nothing. It promotes the state if allowed and records the delta
     * in metrics.
     */
    private CompletionStage<?> completeDeltaSameValueAsync(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes newBinary,
        IBytes delta) {
        maybePromoteForValue(
            operationType,
            oldState,
            nextState);

        recordDeltaUpdate(newBinary, delta);

        getTopicRemovalMonitor().onUpdate();

        return CompletableFuture.completedFuture(null);
    }

    private CompletionStage<?> completeDeltaUpdateNewValueAsync(OperationType operationType, TopicState oldState,
        TopicState nextState, IBytes oldValue, UniversalTopicImpl<V>.ValueSupplier value, IBytes delta)  {

        maybePromoteForValue(
            operationType,
            oldState,
            nextState);

        IBytes newBinary = value.getBinary();
        // Advanced now so a following delta applies on top of this result.
        storePreCommitBinaryValue(newBinary);

        final ValuePublisher valuePublisher = createValuePublisher(value);

        // The delta arrived as input, yet a value record is logged here because the full value was
        // judged cheaper.
        return logValueAsync(
            operationType,
            newBinary,
            () -> {
                storeValue(newBinary);

                valuePublisher.publishValue();

                afterDeltaUpdate(oldValue, newBinary, delta);
            });
    }

    private CompletionStage<?> completeDeltaUpdateAsync(
        OperationType operationType,
        TopicState oldState,
        TopicState nextState,
        IBytes oldValue,
        UniversalTopicImpl<V>.ValueSupplier value,
        IBytes delta){

        final IBytes newBinary = value.getBinary();
        // Promotion is handled by maybePromoteThenLogDeltaAsync; only the pre-commit copy moves
        // here.
        storePreCommitBinaryValue(newBinary);

        final Runnable publisher;
        // The choice is fixed now, so later changes to the specification do not affect this queued
        // update.
        if (publishValuesOnly()) {
            publisher = createValuePublisher(value)::publishValue;
        } else {
            final DeltaPublisher deltaPublisher = createDeltaPublisher(value);
            publisher = () -> deltaPublisher.publishDelta(delta);
        }

        return maybePromoteThenLogDeltaAsync(
            operationType,
            oldState,
            nextState,
            delta,
            () -> {
                storeValue(newBinary);
                publisher.run();

                afterDeltaUpdate(oldValue, newBinary, delta);
            });
    }

    /**
     * @param binaryDeltaType
     * @param path
     * @param v1
     * @param v2
     * @param onNoChange
     * @param onDelta
     * @param onDeltaTooExpensive
     */
    static <T> void diff(
        DeltaType<T, BinaryDelta> binaryDeltaType,
        String path,
        T v1,
        T v2,
        Runnable onNoChange,
        Consumer<IBytes> onDelta,
        Runnable onDeltaTooExpensive) {

        // There are three outcomes. A result identical to the data type's noChange instance means
        // no change. A replacement delta means the full value is cheaper. Anything else is
        // serialized and handed to onDelta.
        BinaryDelta delta = binaryDeltaType.diff(v1, v2);
        if (delta == binaryDeltaType.noChange()) {
            onNoChange.run();
        } else {
            if (BinaryDeltaType.isReplacement(delta)) {
                LOG.debug("Delta calculated for update of topic '{}' is too costly, will send full value", path);
                onDeltaTooExpensive.run();
            } else {
                IBytes deltaBytes = IBytes.toIBytes(binaryDeltaType.toBytes(delta));
                onDelta.accept(deltaBytes);
            }
        }
    }

    /**
     * Applies the same decision as diff, but returns the chosen callback's result. The caller must
     * have checked that the binary delta type exists.
     */
    private <R>R diffWithResult(
        IBytes v1,
        IBytes v2,
        Supplier<R> onNoChange,
        Function<IBytes, R> onDelta,
        Supplier<R> onDeltaTooExpensive) {

        DeltaType<Bytes, BinaryDelta> binaryDeltaType = getDataType().serializedBinaryDeltaType();

        BinaryDelta delta = binaryDeltaType.diff(v1, v2);
        if (delta == binaryDeltaType.noChange()) {
            return onNoChange.get();
        }
        if (BinaryDeltaType.isReplacement(delta)) {
            // The guard avoids the debug call when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Delta calculated for update of topic '{}' is too costly, will send full value", getPath());
            }
            return onDeltaTooExpensive.get();
        }
        IBytes deltaBytes = IBytes.toIBytes(binaryDeltaType.toBytes(delta));
        return onDelta.apply(deltaBytes);
    }

    private void maybeInvalidateOtherStream(UpdateResult result) {
        // Only a synchronous success invalidates streams.
        if (result == UpdateResult.SUCCESS) {
            streamInstanceId++;
        }
    }

    private void maybeInvalidateOtherStream(CompletionStage<?> result) {
        // The check is made when the stage is returned, so a stage that fails later still counts
        // as success.
        if (!result.toCompletableFuture().isCompletedExceptionally()) {
            streamInstanceId++;
        }
    }

    private void maybeInvalidateThisStream(CompletionStage<?> updateResult) {
        // Used by stream updates, where a failure ends the stream that sent it.
        if (updateResult.toCompletableFuture().isCompletedExceptionally()) {
            streamInstanceId++;
        }
    }

    protected final IBytes valueToIBytes(V value) {
        // Serializes with the topic's data type. Null is accepted, and for null-capable types it
        // gives the serialized null used by isNullValue.
        return IBytes.toIBytes(getDataType().toBytes(value));
    }

    @Override
    public final void setTopicViewReady() {
        markTopicViewReady();
    }
}
