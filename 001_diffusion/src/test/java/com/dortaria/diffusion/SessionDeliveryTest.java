/*
 * Tests what a subscribed session receives. Before each test, role reader is granted READ_TOPIC on
 * path t. A session subscribing with regex:.* then receives only topics under t. The session's
 * messages arrive in the inherited received list. StandaloneWiring.take turns them into "TYPE path
 * value" strings and clears the list, so each assertion sees only what came since the previous
 * take.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.StandaloneWiring.take;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A subscribed session receives the values, deltas and removals of the topics it selects and may read. */
class SessionDeliveryTest extends StartedServer {
    @BeforeEach
    void grant() throws Exception {
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class), "path reader t READ_TOPIC");
    }

    private UniversalTopic add(String path, String value) throws Exception {
        // A STRING topic with no properties, added through the inherited add.
        return add(path, TopicType.STRING, value, Map.of());
    }

    private SubscriptionRequest request(ClientPackageInterface client) {
        // The selector matches every path, so what arrives depends on read permission alone.
        return new SubscriptionRequest(client.getSessionId(), "regex:.*", "");
    }

    @Test
    void subscribedSessionReceivesValuesDeltasAndRemovalsOfReadableTopics() throws Exception {
        final ClientPackageInterface client = StandaloneWiring.connect(server, "reader", received::add);
        add("t/a", "one");
        add("u", "hidden");
        final ClientServicesImpl services = server.getComponent(ClientServicesImpl.class);

        services.subscribe(request(client)).get();
        // u matches the selector but is not under t, so no message arrives for it.
        assertEquals(List.of("SUBSCRIPTION t/a one"), take(received));

        final ConditionalUpdater updater = server.getComponent(ConditionalUpdater.class);
        // A long value that differs from three only in "two" becoming "TWO". The test's
        // expectation of DELTA rests on a delta costing less than the value.
        final String two = "two, long enough for a delta to cost less than the value";
        final String three = two.replace("two", "TWO");
        updater.set("t/a", CborDataType.STRING, string(two), Unconstrained.get()).toCompletableFuture().get();
        updater.applyDelta("t/a", CborDataType.STRING, delta(string(two), string(three)), Unconstrained.get())
            .toCompletableFuture().get();
        // Added after the subscription, it still arrives as a SUBSCRIPTION, because the selector
        // applies to new topics.
        final UniversalTopic added = add("t/b", "new");
        assertEquals(List.of("VALUE t/a " + two, "DELTA t/a " + three, "SUBSCRIPTION t/b new"), take(received));

        // The removal yields UNSUBSCRIPTION t/b. The unsubscribe then yields UNSUBSCRIPTION t/a.
        // The set of "four" afterwards must deliver nothing.
        topics.removeTopicAsync(added, OperationType.APPLICATION).toCompletableFuture().get();
        services.unsubscribe(request(client)).get();
        updater.set("t/a", CborDataType.STRING, string("four"), Unconstrained.get()).toCompletableFuture().get();
        assertEquals(List.of("UNSUBSCRIPTION t/b", "UNSUBSCRIPTION t/a"), take(received));
    }

    @Test
    void changedRolesSubscribeAndUnsubscribeWhatTheSessionMayRead() throws Exception {
        // No roles, so the session may read nothing and its subscription brings no messages.
        final ClientPackageInterface client = StandaloneWiring.connect(server, "", received::add);
        add("t/a", "one");

        server.getComponent(ClientServicesImpl.class).subscribe(request(client)).get();
        assertEquals(List.of(), take(received));
        // The second set is added: gaining reader subscribes t/a. Passing reader as the first set
        // on the next call removes it and unsubscribes.
        client.changeRoles(Set.of(), Set.of("reader"));
        assertEquals(List.of("SUBSCRIPTION t/a one"), take(received));
        client.changeRoles(Set.of("reader"), Set.of());
        assertEquals(List.of("UNSUBSCRIPTION t/a"), take(received));
    }
}
