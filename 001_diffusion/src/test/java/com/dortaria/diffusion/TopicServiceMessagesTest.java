/*
 * Runs sessions' requests against the topic, time series, update stream, topic view and session
 * tree command services of a server started by StartedServer behind TestLicence(3). Before each
 * test the name writer is granted topic permissions on every path plus MODIFY_TOPIC_VIEWS, and an
 * in-process session named writer is connected whose replies land in the inherited received list.
 * reply sends a request by service id and casts the answer to the service's response type, while
 * failure expects an ErrorReasonException answer and returns its reason. Most tests chain several
 * requests, so a later assertion depends on the state that earlier replies left.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.command.services.definition.CommonServices.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMapping;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.topics.FetchedTopic;
import com.dortaria.diffusion.command.commands.topics.NamedTextRequest;
import com.dortaria.diffusion.command.commands.topics.StreamUpdateRequest;
import com.dortaria.diffusion.command.commands.topics.TopicUpdateRequest;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.constraints.NoTopicConstraint;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sessions' requests to the command services of topics, topic views and session trees of a started server. */
class TopicServiceMessagesTest extends StartedServer {
    /**
     * Connected fresh for each test in grant, after the permissions are set.
     */
    private ClientPackageInterface writer;

    @Override
    protected LicenceQuery licence() {
        // Three is the limit the add test reaches: a fourth topic exceeds the licence.
        return new TestLicence(3);
    }

    /**
     * JUnit runs the superclass's start first, so the server exists when this method runs.
     */
    @BeforeEach
    void grant() throws Exception {
        // The default-path grant covers every topic path; topic views need a separate global
        // permission.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "default-path writer MODIFY_TOPIC UPDATE_TOPIC READ_TOPIC SELECT_TOPIC EXPOSE_BRANCH\n" +
                "global writer MODIFY_TOPIC_VIEWS");
        writer = StandaloneWiring.connect(server, "writer", received::add);
    }

    @SuppressWarnings("unchecked")
    private <R> R reply(ClientPackageInterface client, ServiceDefinition<?, R> service, Object request)
        throws InterruptedException {
        // The cast is unchecked; an answer of another type only fails where the caller uses it.
        return (R) StandaloneWiring.reply(client, received, service.getId(), request);
    }

    private ErrorReason failure(ServiceDefinition<?, ?> service, Object request) throws InterruptedException {
        return failure(writer, service, request);
    }

    private ErrorReason failure(ClientPackageInterface client, ServiceDefinition<?, ?> service, Object request)
        throws InterruptedException {
        // If the answer is not an ErrorReasonException, this cast throws and fails the test.
        return ((ErrorReasonException) StandaloneWiring.reply(client, received, service.getId(), request))
            .getErrorReason();
    }

    private static AddTopicRequest add(String path, TopicType type, IBytes value) {
        // Requests built here carry no properties and no constraint.
        return new AddTopicRequest(path, type, Map.of(), value, null);
    }

    @Test
    void addAnswersCreatedOrExistsElseTheReasonItFailed() throws Exception {
        // Adding a new path with a value answers CREATED.
        assertEquals("CREATED", reply(writer, ADD_TOPIC, add("a", TopicType.STRING, string("x"))).toString());
        // The same path and type again answers EXISTS rather than failing, even without a value.
        assertEquals("EXISTS", reply(writer, ADD_TOPIC, add("a", TopicType.STRING, null)).toString());
        // The same path with another type fails with EXISTS_MISMATCH.
        assertEquals(TopicAddException.EXISTS_MISMATCH, failure(ADD_TOPIC, add("a", TopicType.INT64, null)));
        // An empty path segment makes the path invalid.
        assertEquals(TopicAddException.INVALID_PATH, failure(ADD_TOPIC, add("b//c", TopicType.STRING, null)));
        // A NoTopicConstraint on a path that already has a topic fails with UPDATE_FAILED.
        assertEquals(ErrorReasonException.UPDATE_FAILED, failure(ADD_TOPIC,
            new AddTopicRequest("a", TopicType.STRING, Map.of(), null, NoTopicConstraint.get())));
        // A retained range of forever is rejected as invalid details, so no topic t is created.
        assertEquals(TopicAddException.INVALID_DETAILS, failure(ADD_TOPIC, new AddTopicRequest("t", TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "forever"), null, null)));
        reply(writer, ADD_TOPIC, add("b", TopicType.STRING, null));
        reply(writer, ADD_TOPIC, add("c", TopicType.STRING, null));
        // With a, b and c present, d is the fourth topic and exceeds the limit of TestLicence(3);
        // the failed adds above created nothing.
        assertEquals(TopicAddException.EXCEEDED_LICENSE_LIMIT, failure(ADD_TOPIC, add("d", TopicType.STRING, null)));
    }

    @Test
    void setAndDeltaUpdateTheValueAndAWrongTypeIsIncompatible() throws Exception {
        reply(writer, ADD_TOPIC, add("a", TopicType.STRING, string("one")));
        // A successful set answers null.
        assertNull(reply(writer, SET_TOPIC, new TopicUpdateRequest("a", CborDataType.STRING, string("two"), null)));
        // The delta is built by StartedServer.delta from two to two three.
        assertNull(reply(writer, APPLY_DELTA, new TopicUpdateRequest("a", CborDataType.STRING,
            delta(string("two"), string("two three")), null)));
        assertEquals("two three", value("a"));
        // An INT64 set on a string topic is incompatible and leaves the value unchanged, as the
        // next line checks.
        assertEquals(ErrorReasonException.INCOMPATIBLE_UPDATE, failure(SET_TOPIC, new TopicUpdateRequest("a",
            CborDataType.INT64, IBytes.toIBytes(CborDataType.INT64.toBytes(1L)), null)));
        assertEquals("two three", value("a"));

        reply(writer, ADD_TOPIC, new AddTopicRequest("v", TopicType.STRING, Map.of("VALIDATE_VALUES", "true"), null, null));
        // With VALIDATE_VALUES on, STRING bytes that are really an int64 encoding fail as
        // UPDATE_FAILED.
        assertEquals(ErrorReasonException.UPDATE_FAILED, failure(SET_TOPIC, new TopicUpdateRequest("v",
            CborDataType.STRING, IBytes.toIBytes(CborDataType.INT64.toBytes(1L)), null)));
    }

    private String value(String path) throws InterruptedException {
        // The path is used as a selector and the first topic taken, so a missing topic fails at
        // get(0).
        final FetchedTopic topic = reply(writer, FETCH_TOPICS, path).get(0);
        return CborDataType.STRING.readValue(topic.getValue());
    }

    @Test
    void updateStreamSetsAndAppliesDeltasUntilAnotherUpdateInvalidatesIt() throws Exception {
        // Creates the topic and an update stream in one request; the response holds both the add
        // result and the stream id.
        final UpdateStreamAddTopicResponse stream =
            reply(writer, ADD_TOPIC_AND_CREATE_UPDATE_STREAM, add("s", TopicType.STRING, null));
        assertEquals(TopicCreationResult.CREATED, stream.getResult());
        reply(writer, STREAM_SET, new StreamUpdateRequest(stream.getStreamId(), string("one")));
        reply(writer, STREAM_APPLY_DELTA,
            new StreamUpdateRequest(stream.getStreamId(), delta(string("one"), string("one two"))));
        assertEquals("one two", value("s"));
        // A null answer to the check means the stream is still valid.
        assertNull(reply(writer, CHECK_UPDATE_STREAM, stream.getStreamId()));

        // An update outside the stream invalidates it.
        reply(writer, SET_TOPIC, new TopicUpdateRequest("s", CborDataType.STRING, string("three"), null));
        // An invalidated stream answers checks and further updates with COMMUNICATION_FAILURE.
        assertEquals(ErrorReason.COMMUNICATION_FAILURE, failure(CHECK_UPDATE_STREAM, stream.getStreamId()));
        assertEquals(ErrorReason.COMMUNICATION_FAILURE,
            failure(STREAM_SET, new StreamUpdateRequest(stream.getStreamId(), string("four"))));

        // On an existing topic this still returns a new stream, which a plain delta below
        // invalidates as well.
        final UpdateStreamAddTopicResponse again =
            reply(writer, ADD_TOPIC_AND_CREATE_UPDATE_STREAM, add("s", TopicType.STRING, null));
        reply(writer, APPLY_DELTA, new TopicUpdateRequest("s", CborDataType.STRING,
            delta(string("three"), string("three four")), null));
        assertEquals(ErrorReason.COMMUNICATION_FAILURE, failure(CHECK_UPDATE_STREAM, again.getStreamId()));
    }

    private AddTopicRequest timeSeries(String path, String... properties) {
        // Every series here holds string events; extra arguments are key, value pairs, so
        // timeSeries with TIME_SERIES_RETAINED_RANGE and limit 3 adds that one property; an odd
        // count throws.
        final Map<String, String> p = new HashMap<>(Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        for (int i = 0; i < properties.length; i += 2) {
            p.put(properties[i], properties[i + 1]);
        }
        return new AddTopicRequest(path, TopicType.TIME_SERIES, p, null, null);
    }

    private List<String> events(String path, String range) throws InterruptedException {
        final RangeQueryResult result = reply(writer, RANGE_QUERY, new NamedTextRequest(path, range));
        // Decodes each event of the query result as a CBOR string.
        return result.events().stream().map(e -> CborDataType.STRING.readValue(e.value())).toList();
    }

    @Test
    void timeSeriesEventIsAppendedAtATimeEditedAndRangeQueried() throws Exception {
        reply(writer, ADD_TOPIC, timeSeries("t"));
        final TimeSeries.EventMetadata first =
            reply(writer, TIME_SERIES_APPEND, new TimeSeriesAppendRequest("t", CborDataType.STRING, string("e0")));
        final TimeSeries.EventMetadata second = reply(writer, TIME_SERIES_TIMESTAMP_APPEND,
            new TimeSeriesTimestampAppendRequest("t", CborDataType.STRING, string("e1"), first.timestamp()));
        // The expected event author is user, not the name writer.
        assertEquals("user", first.author());
        // An append at the first event's timestamp is accepted, keeping that timestamp with a
        // larger sequence.
        assertEquals(first.timestamp(), second.timestamp());
        assertTrue(second.sequence() > first.sequence());
        // Appending at an earlier timestamp than the last event fails with UPDATE_FAILED.
        assertEquals(ErrorReasonException.UPDATE_FAILED, failure(TIME_SERIES_TIMESTAMP_APPEND,
            new TimeSeriesTimestampAppendRequest("t", CborDataType.STRING, string("e2"), first.timestamp() - 1)));
        // The edit targets the first event by its sequence.
        reply(writer, TIME_SERIES_EDIT, new TimeSeriesEditRequest("t", CborDataType.STRING, string("e0'"),
            first.sequence()));

        final RangeQueryResult result = reply(writer, RANGE_QUERY, new NamedTextRequest("t", "limit 5"));
        // The edited value takes the place of e0 in query results.
        assertEquals(List.of("e0'", "e1"),
            result.events().stream().map(e -> CborDataType.STRING.readValue(e.value())).toList());
        // The edit's original event keeps the first event's sequence.
        assertEquals(first.sequence(), result.events().get(0).originalEvent().sequence());
        // Text that is not a valid range query is answered with INVALID_DATA.
        assertEquals(ErrorReason.INVALID_DATA, failure(RANGE_QUERY, new NamedTextRequest("t", "soon")));
        reply(writer, ADD_TOPIC, add("s", TopicType.STRING, null));
        // A range query on a string topic fails with the incompatible-topic reason.
        assertEquals("Incompatible topic (105)", failure(RANGE_QUERY, new NamedTextRequest("s", "limit 5")).toString());
    }

    @Test
    void timeSeriesKeepsItsRetainedRangeAndAStreamDeltaAppends() throws Exception {
        // Retaining limit 3 keeps only the three latest events.
        reply(writer, ADD_TOPIC, timeSeries("r", "TIME_SERIES_RETAINED_RANGE", "limit 3"));
        for (int i = 0; i < 5; i++) {
            reply(writer, TIME_SERIES_APPEND, new TimeSeriesAppendRequest("r", CborDataType.STRING, string("v" + i)));
        }
        // After five appends only v2 to v4 remain.
        assertEquals(List.of("v2", "v3", "v4"), events("r", "limit 10"));
        // A limit of 1 returns the latest event only.
        assertEquals(List.of("v4"), events("r", "limit 1"));
        // The fetched value count reports the three retained events.
        assertEquals(List.of("r 3"), reply(writer, FETCH_TOPICS, "r").stream()
            .map(t -> t.getPath() + " " + t.getSizeInfo().getValueCount()).toList());

        final UpdateStreamAddTopicResponse stream = reply(writer, ADD_TOPIC_AND_CREATE_UPDATE_STREAM, timeSeries("t"));
        // On a time series, a stream set appends an event.
        reply(writer, STREAM_SET, new StreamUpdateRequest(stream.getStreamId(), string("abc")));
        // A stream delta appends a new event made by applying the delta to the latest value,
        // giving abc then abcd.
        reply(writer, STREAM_APPLY_DELTA,
            new StreamUpdateRequest(stream.getStreamId(), delta(string("abc"), string("abcd"))));
        assertEquals(List.of("abc", "abcd"), events("t", "limit 5"));
        final UpdateStreamAddTopicResponse empty = reply(writer, ADD_TOPIC_AND_CREATE_UPDATE_STREAM, timeSeries("e"));
        // With no prior event there is nothing to apply the delta to, so the request fails.
        assertEquals(ErrorReason.COMMUNICATION_FAILURE, failure(STREAM_APPLY_DELTA,
            new StreamUpdateRequest(empty.getStreamId(), delta(string("abc"), string("abcd")))));
    }

    @Test
    void idleTopicIsRemovedByItsPolicy() throws Exception {
        // The removal policy removes the topic after it has been idle for 50 ms.
        reply(writer, ADD_TOPIC, new AddTopicRequest("a", TopicType.STRING, Map.of("REMOVAL", "idle 50ms"), null, null));
        // Polls up to 500 times at 10 ms for the fetch to come back empty.
        for (int i = 0; i < 500 && !reply(writer, FETCH_TOPICS, "a").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(), reply(writer, FETCH_TOPICS, "a"));
    }

    @Test
    void removeAndFetchBySelector() throws Exception {
        reply(writer, ADD_TOPIC, add("r/1", TopicType.STRING, string("x")));
        reply(writer, ADD_TOPIC, add("r/2", TopicType.STRING, null));
        // The value count is 1 for the topic added with a value and 0 for the one without.
        assertEquals(List.of("r/1 1", "r/2 0"), reply(writer, FETCH_TOPICS, "regex:r/.*").stream()
            .map(t -> t.getPath() + " " + t.getSizeInfo().getValueCount()).toList());

        // Removal answers the number of topics removed.
        assertEquals(2, reply(writer, REMOVE_TOPICS, "regex:r/.*"));
        assertEquals(List.of(), reply(writer, FETCH_TOPICS, "regex:r/.*"));
        // A selector starting with a slash is answered with INVALID_DATA.
        assertEquals(ErrorReason.INVALID_DATA, failure(REMOVE_TOPICS, "/r"));
    }

    @Test
    void sessionWithoutThePermissionIsDenied() throws Exception {
        // The empty name has no grants, so each request below is denied.
        final ClientPackageInterface other = StandaloneWiring.connect(server, "", received::add);
        assertEquals(ErrorReason.ACCESS_DENIED, failure(other, ADD_TOPIC, add("a", TopicType.STRING, null)));
        reply(writer, ADD_TOPIC, timeSeries("t"));
        assertEquals(ErrorReason.ACCESS_DENIED, failure(other, TIME_SERIES_APPEND,
            new TimeSeriesAppendRequest("t", CborDataType.STRING, string("e0"))));
        assertEquals(ErrorReason.ACCESS_DENIED, failure(other, REMOVE_TOPICS, "t"));
        // The denied append and removal left the series in place with no events.
        assertEquals(List.of("t 0"), reply(writer, FETCH_TOPICS, "t").stream()
            .map(t -> t.getPath() + " " + t.getSizeInfo().getValueCount()).toList());
        // Creating a view needs MODIFY_TOPIC_VIEWS, which this session lacks.
        assertEquals(ErrorReason.ACCESS_DENIED,
            failure(other, CREATE_TOPIC_VIEW, new NamedTextRequest("v", "map regex:a/.* to b/<path(1)>")));
    }

    @Test
    void viewIsCreatedOrAnswersTheErrorsOfItsSpecification() throws Exception {
        final CreateTopicViewResult view =
            reply(writer, CREATE_TOPIC_VIEW, new NamedTextRequest("v", "map regex:a/.* to b/<path(1)>"));
        assertEquals(List.of(), view.getErrors());
        assertEquals("v", view.getView().getName());

        // A bad specification is still answered: the result has no view and lists the errors.
        final CreateTopicViewResult bad = reply(writer, CREATE_TOPIC_VIEW, new NamedTextRequest("w", "map a"));
        assertNull(bad.getView());
        assertFalse(bad.getErrors().isEmpty());
    }

    @Test
    void branchMappingTableIsPutReadAndListed() throws Exception {
        // Puts a table for session tree s with one mapping of a session filter to a branch.
        reply(writer, PUT_BRANCH_MAPPING_TABLE,
            new BranchMappingTableImpl("s", List.of(new BranchMappingImpl("Team = 'red'", "red"))));

        final BranchMapping mapping = reply(writer, GET_BRANCH_MAPPING_TABLE, "s").getBranchMappings().get(0);
        assertEquals("Team = 'red' -> red", mapping.getSessionFilter() + " -> " + mapping.getTopicTreeBranch());
        // With the null request, the answer lists every path with a branch mapping table, here
        // only s.
        assertEquals(List.of("s"), reply(writer, GET_SESSION_TREE_BRANCHES, null));
    }
}
