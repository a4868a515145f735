package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.concurrent.CompletionStage;

/**
 * Updates topics when a constraint holds. Each update needs UPDATE_TOPIC on the path unless the
 * caller owns the topic, and a data type that is the topic's.
 */
public interface ConditionalUpdater {

    /**
     * Sets the topic's value.
     *
     * @return a stage that completes when the value is set, or fails
     */
    CompletionStage<?> set(String path, DataType<?> dataType, IBytes value, UpdateConstraint constraint);

    /**
     * Applies a binary delta to the topic's value.
     *
     * @return a stage that completes when the delta is applied, or fails
     */
    CompletionStage<?> applyDelta(String path, DataType<?> dataType, IBytes delta, UpdateConstraint constraint);
}
