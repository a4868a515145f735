package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that edits an event of a time series, answering the metadata of the edit.
 */
@Immutable
public final class TimeSeriesEditService implements CommandService {

    private final TopicTree topics;
    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicServices the topic services
     */
    public TimeSeriesEditService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    /**
     * Edits the event; the session needs UPDATE_TOPIC on the path unless it owns the topic, as for an append.
     */
    public void onRequest(
        AuthenticatedPrincipal session,
        @PathPermissions(value = PathPermission.UPDATE_TOPIC, path = ".getTopicPath()", unless = "isTopicOwner")
        TimeSeriesEditRequest request,
        ServiceCallback<TimeSeries.EventMetadata> callback) {

        final String path = request.getTopicPath();
        final Topic topic = topics.findTopic(path);
        TopicChecks.checkUpdate(topic, path);
        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + path);
        }
        else if (!(topic instanceof TimeSeriesTopic)) {
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + path);
        }
        else {
            // The update check above is the edit's whole authorisation, so the original event is not checked again.
            callback.bind(topicServices.edit((TimeSeriesTopic) topic, session.getPrincipal(), request.getDataType(),
                request.getValue(), request.getOriginalSequence(), original -> { }));
        }
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        final String path = ((TimeSeriesEditRequest) request).getTopicPath();
        TopicChecks.checkUpdate(topics.findTopic(path), path);
        onRequest((AuthenticatedPrincipal) session, (TimeSeriesEditRequest) request, callback);
    }
}
