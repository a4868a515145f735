package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.GuardedBy;

/**
 * Interface for topics whose values can be updated from binary values and deltas.
 */
public interface UniversalTopic extends SourceTopic {

    /**
     * Updates the topic's value from within the execution context.
     * @param type type of publishing
     * @param value the value as binary
     * @return result of the binary update according to {@link com.dortaria.diffusion.datatype.DataType}
     * rules
     */
    UpdateResult internalUpdate(OperationType type, IBytes value);

    /**
     * Updates the topic's value from outside the execution context.
     * @param type type of publishing
     * @param value the value as binary
     * @return a future that represents the result of an asynchronous update
     */
    CompletionStage<?> updateAsync(OperationType type, IBytes value);

    /**
     * Applies a delta to the topic's value from within the execution context.
     * @param type type of publishing being performed
     * @param delta the delta as binary
     * @return result of the binary update according to {@link com.dortaria.diffusion.datatype.DataType}
     * rules
     */
    UpdateResult internalApplyDelta(OperationType type, IBytes delta);

    /**
     * Applies a delta to the topic's value from outside the execution context.
     * @param type type of publishing being performed
     * @param delta the delta as binary
     * @return a future that represents the result of an asynchronous update
     */
    CompletionStage<?> applyDeltaAsync(OperationType type, IBytes delta);

    /**
     * Applies a patch delta to the topic's value.
     * @param type type of publishing being performed
     * @param delta delta as IBytes
     * @return future containing the binary value of the delta if the delta was successful.
     */
    CompletionStage<IBytes> applyPatchDelta(OperationType type, IBytes delta);

    /**
     * Create a new update stream.
     *
     * @param partitionId the partition id
     * @param streamGeneration the generation of the stream
     * @return State for the stream
     */
    UpdateStreamId createUpdateStream(final int partitionId, int streamGeneration);

    /**
     * @return if given stream is valid
     */
    boolean isStreamValid(UpdateStreamId id);

    /**
     * Performs a stream new value update.
     *
     * @param type     type of publishing being performed
     * @param streamId the stream
     * @param value    value
     * @return future that is completed with the result of an update
     */
    CompletionStage<?> internalStreamSetValue(
            final OperationType type,
            UpdateStreamId streamId,
            final IBytes value);

    /**
     * Performs a stream value update, applies a binary delta.
     *
     * @param type     type of publishing being performed
     * @param streamId the stream
     * @param delta    delta as IBytes
     * @return future that is completed with the result of an update
     */
    CompletionStage<?> internalStreamApplyDelta(
            final OperationType type,
            UpdateStreamId streamId,
            final IBytes delta);

    /**
     * Updates the topic's value from outside the execution context.
     * @param type type of publishing
     * @param value the value as binary
     * @return a future that represents the result of an asynchronous update
     */
    default CompletionStage<?> setAsync(OperationType type, IBytes value) {
        // By default a set is a plain asynchronous update of the binary value. Topics whose stored
        // value is not the raw value, such as time series topics, override this to wrap it first.
        return updateAsync(type, value);
    }

    /**
     * Get value from the internal the view.
     */
    @GuardedBy("caller")
    IBytes getPreCommitBinaryValue();

    /**
     * @param type  type of publishing being performed
     * @param initialBinary the initial value for the topic
     * @return a factory for registration load messages
     */
    LoadMessageFactory storeInitialValue(OperationType type, IBytes initialBinary);

    /**
     * Publishes the initial value as a stateless update.
     *
     * @param binary the binary update
     */
    void publishInitialStatelessValue(IBytes binary);

    /**
     * Rollback uncommitted updates.
     */
    void rollbackUncommittedUpdates();

    /**
     * Marks the topic value as being ready to view.
     */
    void setTopicViewReady();

    boolean isNullValue(IBytes value);
}
