/*
 * Checks a set or delta update against a local topic and applies it. The steps are to find the
 * topic, check permission and check the data type, then test the constraint and start the update
 * under the topic's lock. Failures after the permission checks come back as failed stages rather
 * than exceptions. set and applyDelta differ only in the isDelta flag and the operation they hand
 * to update.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Updates the topics of a server that does not replicate them.
 */
@Immutable
public class ConditionalUpdaterImpl implements ConditionalUpdater {

    /**
     * Protected so the replicating subclass checks the same permission before it routes an update
     * to a partition owner.
     */
    protected static final ImmutableEnumSet<PathPermission> UPDATE_TOPIC = ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

    private final TopicTree topicTree;
    private final ConstraintEvaluator constraintEvaluator;

    /**
     * Constructor.
     */
    public ConditionalUpdaterImpl(TopicTree topicTree, ConstraintEvaluator constraintEvaluator) {
        this.topicTree = topicTree;
        this.constraintEvaluator = constraintEvaluator;
    }

    @Override
    public CompletionStage<?> set(String path, DataType<?> dataType, IBytes value, UpdateConstraint constraint) {
        return update(path, dataType, constraint, false, t -> t.setAsync(OperationType.APPLICATION, value));
    }

    /**
     * A time series takes no delta here: its value is an event, which only an update stream's
     * delta can change.
     */
    @Override
    public CompletionStage<?> applyDelta(String path, DataType<?> dataType, IBytes delta, UpdateConstraint constraint) {
        return update(path, dataType, constraint, true, t -> t.applyDeltaAsync(OperationType.APPLICATION, delta));
    }

    private CompletionStage<?> update(
        String path, DataType<?> dataType, UpdateConstraint constraint, boolean isDelta,
        Function<UniversalTopic, CompletionStage<?>> update) {
        final Topic topic = topicTree.findTopic(path);
        if (!(topic instanceof UniversalTopic)) {
            // A null or non-universal topic takes this branch. The path permission is still
            // checked before the NoSuchTopicException stage is returned.
            AccessControl.check(UPDATE_TOPIC, path);
            return CompletableFutures.failedFuture(new NoSuchTopicException("No topic at '" + path + "'"));
        }
        // Once a topic is found, the check is given the topic and the topic's own authorisation
        // predicate.
        AccessControl.check(UPDATE_TOPIC, topic, topic::isPrincipalAuthorised);
        final UniversalTopic universalTopic = (UniversalTopic) topic;
        // A time series is matched against its event value type, not the type in its
        // specification.
        final DataType<?> topicDataType = topic instanceof TimeSeriesTopic
            ? ((TimeSeriesTopic) topic).getValueDataType()
            : universalTopic.getTopicSpecification().getDataType();
        // && binds tighter than ||, so the update fails when the types differ. It also fails for a
        // delta to a time series, even one of the right type.
        if (!dataType.equals(topicDataType) || isDelta && topic instanceof TimeSeriesTopic) {
            return CompletableFutures.failedFuture(new IncompatibleTopicException(
                (isDelta ? "Delta of " : "Value of ") + dataType + " does not suit " + topic.getTopicType()
                    + " topic '" + path + "'"));
        }
        // The topic lock is held across the constraint test and the start of the update, so no
        // other holder of the lock can change the topic in between. The returned stage may
        // complete after the lock is released.
        synchronized (topic.lock()) {
            if (!constraintEvaluator.isSatisfied(constraint, universalTopic)) {
                return CompletableFutures.failedFuture(
                    new UpdateFailedException("Constraint " + constraint + " not satisfied by '" + path + "'"));
            }
            return update.apply(universalTopic);
        }
    }
}
