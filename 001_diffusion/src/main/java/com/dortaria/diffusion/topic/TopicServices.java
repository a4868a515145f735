package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalDetails;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.sessiontrees.SessionPathServices;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewsListener;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * The topics of the server: adding, updating, querying and removing them.
 */
public interface TopicServices extends TopicViewsListener, SessionPathServices {

    /** Adds a topic for fan-out, waiting until it is logged. */
    Pair<UniversalTopic, TopicControl.AddTopicResult> addFanOutTopic(String path, TopicSpecification specification, RemoteTopicOrigin origin)
        throws TopicAddException;

    /** @return the removal policy details given by the properties */
    TopicRemovalDetails getTopicRemovalDetails(String path, Map<String, String> properties, RemoteTopicOrigin origin)
        throws TopicAddSpecificationException;

    /** @return whether the principal owns the topic at the path or has the permissions on it */
    boolean isOwnerOrHasPermissions(
        AuthenticatedPrincipal principal, String path, ImmutableEnumSet<PathPermission> permissions);

    /**
     * Adds a topic, or finds a matching one and sets the value if one is given.
     *
     * @return the topic and whether it was created; failures with TopicAddException subclasses
     */
    CompletionStage<Pair<UniversalTopic, TopicControl.AddTopicResult>>
        addTopicAsync(String path, OperationType operation, TopicSpecification specification,
            UpdateConstraint constraint, IBytes initialValue);

    /** Adds a topic as {@link #addTopicAsync} and creates an update stream for it. */
    CompletionStage<UpdateStreamAddTopicResponse> addTopicAndCreateUpdateStream(
        String path, TopicSpecification specification, UpdateConstraint constraint, IBytes initialValue);

    /** Appends an event to a time series. */
    CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value);

    /** Appends an event with a timestamp to a time series. */
    CompletionStage<TimeSeries.EventMetadata> append(
        TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value, long timestamp);

    /** Appends an edit of an event to a time series. */
    CompletionStage<TimeSeries.EventMetadata> edit(
        TimeSeriesTopic topic, String principal, DataType<?> dataType, IBytes value, long originalSequence,
        Consumer<TimeSeries.EventMetadata> authorisation);

    /** @return a stage that fails if the stream is no longer valid */
    CompletionStage<Void> isUpdateStreamValid(UpdateStreamId streamId);

    /** Sets the value of the stream's topic. */
    CompletionStage<?> streamSetValue(UpdateStreamId streamId, IBytes value);

    /** Applies a delta to the value of the stream's topic. */
    CompletionStage<?> streamApplyDelta(UpdateStreamId streamId, IBytes delta);

    /** @return a stage giving whether the topic was removed */
    CompletionStage<Boolean> removeTopicAsync(Topic topic, OperationType operation);

    /** @return the number of topics removed that were neither replicated nor references */
    int removeNonReplicatedNonReferenceTopics(Collection<? extends Topic> topics, OperationType operation);

    /** @return the number of selected topics removed that were neither replicated nor references */
    int removeNonReplicatedNonReferenceTopics(InternalTopicSelector selector, OperationType operation);

    /** @return a stage giving the number of the topics removed */
    CompletionStage<Integer> removeTopicsAsync(Collection<? extends Topic> topics, OperationType operation);

    /** Recovery from the persistence files has finished. */
    void onFileRecoveryComplete();

    /** Adds a reference topic of a view. */
    void addReferenceTopic(String path, ReferenceSource source, TopicSpecification specification,
        TopicViewModel view, IBytes value);

    /** Passes a source's update to the reference topic at the path. */
    void updateReferenceTopic(String path, ReferenceSource source, TopicViewModel view,
        TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes newValue, IBytes delta);

    /** Asks for a view to be evaluated again against a topic. */
    void requestReevaluationOfTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue);

    /** A remote topic appeared. */
    void newRemoteTopic(RemoteTopic topic, TopicRemovalDetails removalDetails);

    /** A view takes values from a remote topic. */
    void monitorRemoteTopicForView(RemoteTopic topic, TopicViewModel view);

    /** A remote topic went. */
    void removeRemoteTopic(RemoteTopic topic);

    /** Remote topics went. */
    void removeRemoteTopics(List<RemoteTopic> topics);

    /** @return the local topic at the path for a null server name, else the remote one */
    ReferenceSource getTopic(String serverName, String path);

    /** @return the local topic with the id for a null server name, else the remote one */
    ReferenceSource getTopic(String serverName, int topicId);

    /** @return whether the principal may read the path */
    boolean principalCanRead(String path, AuthenticatedPrincipal principal);

    /** Updates or queues the add of a preserved reference topic. */
    void updateOrAddPreservedReferenceTopic(String path, ReferenceSource source, TopicViewModel view,
        TopicSpecification specification, TopicViewEvaluationContextUpdate context, IBytes value);

    /** @return false if the add or update could not run now */
    boolean tryAddOrUpdatePreservedReferenceTopic(String path, ReferenceSource source, TopicViewModel view,
        TopicSpecification specification, TopicViewEvaluationContextUpdate context, IBytes value);

    /** @throws IllegalArgumentException if a property is not valid */
    InternalTopicSpecification<?> newInternalTopicSpecification(TopicType type, Map<String, String> properties)
        throws IllegalArgumentException;

    /** @return a stage giving the events the parameters select; fails if the topic is not a time series */
    CompletionStage<RangeQueryResult> rangeQuery(Topic topic, RangeQueryParameters parameters);

    /** Logs that a view maps a single value topic to a time series. */
    void logSingleValueToTimeSeriesMappingMessage(String viewName);
}
