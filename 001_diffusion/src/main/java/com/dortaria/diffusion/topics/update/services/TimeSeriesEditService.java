/*
 * Handles requests to edit an event of a time series topic. The untyped entry point casts the
 * session to an AuthenticatedPrincipal and the request to a TimeSeriesEditRequest, checks
 * UPDATE_TOPIC through TopicChecks, then calls the typed overload. That overload looks up the
 * topic by path, checks UPDATE_TOPIC again, and then either binds the callback to the stage of the
 * edit or fails it with a reason.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that edits an event of a time series, answering the edit's metadata. As for an
 * append, the session needs UPDATE_TOPIC on the path unless it owns the topic; no other check is made.
 */
@Immutable
public final class TimeSeriesEditService implements CommandService {
    private final TopicTree topics;
    private final TopicServices topicServices;

    /** Constructor. */
    public TimeSeriesEditService(TopicTree topicTree, TopicServices topicServices) {
        this.topics = topicTree;
        this.topicServices = topicServices;
    }

    /** Edits the event. */
    public void onRequest(AuthenticatedPrincipal session, TimeSeriesEditRequest request,
        ServiceCallback<TimeSeries.EventMetadata> callback) {
        final String path = request.getTopicPath();
        final Topic topic = topics.findTopic(path);
        // The check runs before the null and type tests, so a missing topic is still checked for
        // UPDATE_TOPIC on its bare path.
        TopicChecks.checkUpdate(topic, path);
        if (topic instanceof TimeSeriesTopic) {
            // The principal's name is passed as the editor, and the last argument ignores the
            // original event it is given.
            callback.bind(topicServices.edit((TimeSeriesTopic) topic, session.getPrincipal(), request.getDataType(),
                request.getValue(), request.getOriginalSequence(), original -> { }));
        }
        else if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + path);
        }
        else {
            // Any topic that is not a time series is refused, and the message names its type and
            // path.
            callback.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + path);
        }
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        final String path = ((TimeSeriesEditRequest) request).getTopicPath();
        TopicChecks.checkUpdate(topics.findTopic(path), path);
        onRequest((AuthenticatedPrincipal) session, (TimeSeriesEditRequest) request, callback);
    }
}
