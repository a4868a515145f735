package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.topics.NamedTextRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that queries a range of a time series: the request names the topic's path and
 * gives a range expression such as {@code "limit 10 last 1h"}; the answer is a {@link RangeQueryResult}.
 */
@Immutable
public final class RangeQueryService implements CommandService {

    private static final ImmutableEnumSet READ_TOPIC_PERMISSIONS = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicTree topics;
    private final TopicServices topicServices;
    private final TimeSeriesRangeParser rangeParser;

    /**
     * Constructor.
     *
     * @param topicTree the topic tree
     * @param topicServices the topic services
     * @param rangeParser the parser of range expressions
     */
    public RangeQueryService(TopicTree topicTree, TopicServices topicServices, TimeSeriesRangeParser rangeParser) {
        this.topics = topicTree;
        this.topicServices = topicServices;
        this.rangeParser = rangeParser;
    }

    /**
     * Queries the topic; the session needs READ_TOPIC on the path. An expression that is not a range fails
     * with INVALID_DATA.
     */
    public void onRequest(
        Object session,
        @PathPermissions(value = PathPermission.READ_TOPIC, path = ".getName()") NamedTextRequest request,
        ServiceCallback<RangeQueryResult> callback) {

        AccessControl.check(READ_TOPIC_PERMISSIONS, request.getName());
        final Topic topic = topics.findTopic(request.getName());
        final RangeQueryParameters parameters;
        try {
            parameters = rangeParser.parse(request.getText()).asRangeQueryParameters();
        }
        catch (IllegalArgumentException e) {
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
            return;
        }
        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + request.getName());
        }
        else {
            callback.bind(topicServices.rangeQuery(topic, parameters));
        }
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        AccessControl.check(READ_TOPIC_PERMISSIONS, ((NamedTextRequest) request).getName());
        onRequest(session, (NamedTextRequest) request, callback);
    }
}
