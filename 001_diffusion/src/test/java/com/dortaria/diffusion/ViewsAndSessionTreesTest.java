/*
 * Runs three server features end to end on the server StartedServer provides: a topic view that
 * delays its references, a view whose references to time series topics keep their events, and
 * session tree paths resolved per session through a branch mapping table. Before each test a
 * security script grants READ_TOPIC under d and s. view() creates a view named v and returns its
 * parse errors as text. subscribe() connects a session with a Team property and subscribes it to a
 * selector.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.StandaloneWiring.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServices;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Delayed and time series topic views, and session tree paths, through a started server. */
class ViewsAndSessionTreesTest extends StartedServer {
    @BeforeEach
    void grant() throws Exception {
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class), "path reader d READ_TOPIC\n" +
            "path reader s READ_TOPIC");
    }

    /**
     * Every view is named v; "[]" means the specification parsed with no errors.
     */
    private String view(String specification) {
        return server.getComponent(TopicViewServices.class).createTopicView(null, "v", specification).join()
            .getErrors().toString();
    }

    private ClientPackageInterface subscribe(String team, String selector, List<Message> to) throws Exception {
        final var session = StandaloneWiring.connect(server.getComponent(ClientFactory.class), team, "reader", to::add);
        server.getComponent(ClientServicesImpl.class)
            .subscribe(new SubscriptionRequest(session.getSessionId(), selector, "")).get();
        return session;
    }

    @Test
    void delayedViewAddsUpdatesAndRemovesItsReferencesAfterTheDelay() throws Exception {
        final UniversalTopic a = add("s/a", TopicType.STRING, "one", Map.of());
        add("s/b", TopicType.STRING, "six", Map.of());
        subscribe("red", "regex:d/.*", received);
        assertEquals("[]", view("map regex:s/.* to d/<path(1)> delay 1 seconds"));
        a.internalUpdate(OperationType.APPLICATION, string("two"));
        // The update is already made at the source, but the delayed view has shown nothing yet.
        assertEquals(List.of(), take(received));
        // Waits for three messages and checks at least half the one-second delay passed; sorting
        // hides order, and the reference shows the first value and then the update, each delayed.
        assertEquals(List.of("SUBSCRIPTION d/a one", "SUBSCRIPTION d/b six", "VALUE d/a two"), await(3, 1000));

        topics.removeTopicAsync(a, OperationType.APPLICATION).toCompletableFuture().get();
        // Removing the source removes the reference after the delay too.
        assertEquals(List.of("UNSUBSCRIPTION d/a"), await(1, 1000));
    }

    /** @return the messages received, sorted, once there are n (within 5 s), failing if before half the delay */
    private List<String> await(int n, long delayMillis) throws InterruptedException {
        // Elapsed time is measured from this call, not from the update; after five seconds the
        // loop gives up, leaving fewer messages for the caller's assertion to reject.
        final long start = System.nanoTime();
        while (received.size() < n && System.nanoTime() - start < 5_000_000_000L) {
            Thread.sleep(20);
        }
        // Half the delay in nanoseconds is delayMillis * 500_000, so 1000 ms needs at least
        // 500,000,000 ns.
        assertTrue(System.nanoTime() - start >= delayMillis * 500_000);
        return take(received).stream().sorted().toList();
    }

    @Test
    void timeSeriesViewReferenceHoldsTheEventsAndFollowsAppendsAndEdits() throws Exception {
        final var source = (TimeSeriesTopic) add("t/a", TopicType.TIME_SERIES, null,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        // This event exists before the view, so the reference must copy the history.
        final var first = topics.append(source, "w", CborDataType.STRING, string("e0")).toCompletableFuture().get();
        assertEquals("[]", view("map regex:t/.* to r/<path(1)>"));
        topics.append(source, "w", CborDataType.STRING, string("e1")).toCompletableFuture().get();
        // Edits the first event; the edit appears as a new event with sequence 2 carrying e2, as
        // the expected lists show.
        topics.edit(source, "w", CborDataType.STRING, string("e2"), first.sequence(), m -> { }).toCompletableFuture()
            .get();

        final var events = List.of(List.of(0L, string("e0")), List.of(1L, string("e1")), List.of(2L, string("e2")));
        assertEquals(events, events("t/a"));
        // The reference holds the same sequences and values as its source.
        assertEquals(events, events("r/a"));
    }

    private List<List<Object>> events(String path) throws Exception {
        // Looks up the topic by path and reduces each event in its entire range to [sequence,
        // value].
        final var topic = server.getComponent(TopicTree.class).findTopic(path);
        return topics.rangeQuery(topic, RangeQueryParameters.ENTIRE_RANGE).toCompletableFuture().get().events()
            .stream().map(e -> List.<Object>of(e.sequence(), e.value())).toList();
    }

    @Test
    void sessionsSeeTheirOwnBranchAtASessionTreePathAndFollowTheirProperties() throws Exception {
        final UniversalTopic red = add("red/x", TopicType.STRING, "one", Map.of());
        add("blue/x", TopicType.STRING, "six", Map.of());
        // Under s, sessions whose Team is red see the red branch and those whose Team is blue see
        // the blue branch, so s/x resolves per session.
        server.getComponent(BranchMappingTableServices.class).putBranchMappingTable(null, new BranchMappingTableImpl(
            "s", List.of(new BranchMappingImpl("Team = 'red'", "red"), new BranchMappingImpl("Team = 'blue'", "blue"))))
            .get();
        final List<Message> blueReceived = new CopyOnWriteArrayList<>();
        subscribe("red", "s/x", received);
        final ClientPackageInterface blue = subscribe("blue", "regex:s/.*", blueReceived);
        assertEquals(List.of("SUBSCRIPTION s/x one"), take(received));
        assertEquals(List.of("SUBSCRIPTION s/x six"), take(blueReceived));

        red.internalUpdate(OperationType.APPLICATION, string("two"));
        assertEquals(List.of("VALUE s/x two"), take(received));
        // The update is on the red branch only, so blue gets nothing.
        assertEquals(List.of(), take(blueReceived));

        // Changing the property moves the session to the red branch: s/x is dropped, then
        // subscribed again with red's current value.
        blue.setSessionProperties(Map.of("Team", "red"), List.of());
        assertEquals(List.of("UNSUBSCRIPTION s/x", "SUBSCRIPTION s/x two"), take(blueReceived));
    }

    @Test
    void badDelayClauseAnswersItsParseError() {
        // hours is not an accepted unit; column 37, counting from 1, is the 1 before it.
        assertEquals("[Expected delay N milliseconds, seconds or minutes at line 1 column 37]",
            view("map regex:s/.* to d/<path(1)> delay 1 hours"));
    }
}
