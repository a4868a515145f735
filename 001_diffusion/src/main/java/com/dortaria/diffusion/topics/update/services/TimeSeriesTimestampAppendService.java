/*
 * Appends a value with a caller-supplied timestamp to a time series topic for an authenticated
 * principal. onRequest resolves the topic path and forwards type, bytes and timestamp to append.
 * append enforces UPDATE_TOPIC on the path unless the principal is authorised on the topic, and
 * rejects a missing or non-time-series topic through the callback. Otherwise it binds the callback
 * to the TopicServices append that takes the timestamp; apart from the timestamp, the flow matches
 * the plain time series append service.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} for appending a typed event to a {@link TimeSeriesTopic} with a custom timestamp.
 */
@Immutable
public final class TimeSeriesTimestampAppendService
    implements CommandService<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata, AuthenticatedPrincipal> {

    private final TopicTree topics;
    private final TopicServices topicServices;

    /**
     * Constructor. Create the time series timestamp append service.
     *
     * @param topicTree the topic tree
     * @param topicServices the topic services
     */
    public TimeSeriesTimestampAppendService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    @Override
    public void onRequest(
        AuthenticatedPrincipal session,
        TimeSeriesTimestampAppendRequest request,
        ServiceCallback<TimeSeries.EventMetadata> callback) {

        String path = request.getTopicPath();
        Topic topic = topics.findTopic(path);
        // The timestamp is taken from the request as a long and passed through here without any
        // range check.
        append(session, path, topic, request.getDataType(), request.getValue(), request.getTimestamp(), callback);
    }


    /**
     * The unless expression on topicPath names isTopicOwner, the same test the body applies before
     * calling AccessControl.check.
     */
    private void append(AuthenticatedPrincipal session,
        @PathPermissions(
            value = PathPermission.UPDATE_TOPIC,
            unless = "isTopicOwner(topic, session)") String topicPath,
        Topic topic,
        DataType<?> dataType,
        IBytes value,
        long timestamp,
        ServiceCallback<TimeSeries.EventMetadata> callback) {

        // The permission check comes before the existence checks, so a missing topic, which never
        // counts as owned, still requires UPDATE_TOPIC on the path.
        if (!isTopicOwner(topic, session)) {
            AccessControl.check(UPDATE_TOPIC_PERMISSIONS, topicPath);
        }

        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + topicPath);
        } else if (!(topic instanceof TimeSeriesTopic)) {
            // INCOMPATIBLE_UPDATE reports the actual topic type alongside the path, for example
            // when a non-time-series topic sits at that path.
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + topicPath);
        } else {
            // The timestamp goes to the TopicServices append overload that accepts it, and the
            // callback is bound to what that append returns.
            callback.bind(
                topicServices.append((TimeSeriesTopic) topic, session.getPrincipal(), dataType, value, timestamp));
        }
    }

    private static boolean isTopicOwner(Topic topic, AuthenticatedPrincipal session) {
        // A null topic is never treated as owned, so an unresolved path always falls back to the
        // permission check.
        return topic != null && topic.isPrincipalAuthorised(session);
    }

    private static final ImmutableEnumSet UPDATE_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);
}
