/*
 * Answers a time series range query. It checks READ_TOPIC on the named path, looks up the topic
 * and parses the range text into query parameters. It then binds the stage of the topic services'
 * query to the callback. Parse and lookup failures are sent through the callback, not thrown.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.topics.NamedTextRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that queries a range, such as {@code "limit 10 last 1h"}, of the time series at a
 * path. The session needs READ_TOPIC on the path; a range that does not parse fails with INVALID_DATA.
 */
@Immutable
public final class RangeQueryService implements CommandService {
    private static final ImmutableEnumSet READ_TOPIC = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    private final TopicTree topics;
    private final TopicServices topicServices;
    private final TimeSeriesRangeParser rangeParser;

    /** Constructor. */
    public RangeQueryService(TopicTree topicTree, TopicServices topicServices, TimeSeriesRangeParser rangeParser) {
        this.topics = topicTree;
        this.topicServices = topicServices;
        this.rangeParser = rangeParser;
    }

    /** Queries the range; the request names the path and gives the range. */
    public void onRequest(Object session, NamedTextRequest request, ServiceCallback<RangeQueryResult> callback) {
        AccessControl.check(READ_TOPIC, request.getName());
        // The lookup may yield null, which is reported only after the range has parsed.
        final Topic topic = topics.findTopic(request.getName());
        final RangeQueryParameters range;
        try {
            // A range that does not parse is answered with the parser's message, and the method
            // returns before the topic is looked at. So a bad range on a missing path gives
            // INVALID_DATA, not MISSING_TOPIC.
            range = rangeParser.parse(request.getText()).asRangeQueryParameters();
        }
        catch (IllegalArgumentException e) {
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
            return;
        }
        if (topic == null) {
            callback.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + request.getName());
        }
        else {
            // The query runs against the topic found, with the parsed parameters.
            callback.bind(topicServices.rangeQuery(topic, range));
        }
    }

    @Override
    public void onRequest(Object session, Object request, ServiceCallback callback) {
        // The untyped entry casts the request, so a request of another type fails with
        // ClassCastException.
        AccessControl.check(READ_TOPIC, ((NamedTextRequest) request).getName());
        onRequest(session, (NamedTextRequest) request, callback);
    }
}
