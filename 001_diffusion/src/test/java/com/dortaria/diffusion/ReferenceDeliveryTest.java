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
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A session subscribed to a topic view's reference topic receives the source's values and the reference's end. */
class ReferenceDeliveryTest {
    @TempDir
    Path home;

    private final List<Message> received = new CopyOnWriteArrayList<>();

    @Test
    void referenceTopicFollowsItsSourceToSubscribedSession() throws Exception {
        final DiffusionController server =
            StandaloneWiring.start(home, DiffusionControllerTest.TestLicenceLoader.class);
        try {
            final TopicServices topics = server.getComponent(TopicServices.class);
            StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class), "path reader r READ_TOPIC");
            final UniversalTopic source = topics.addTopicAsync("s/a", OperationType.APPLICATION,
                topics.newInternalTopicSpecification(TopicType.STRING, Map.of()), Unconstrained.get(),
                string("one")).toCompletableFuture().get().getFirst();
            final ClientPackageInterface client = StandaloneWiring.connect(server, "reader", received::add);
            server.getComponent(ClientServicesImpl.class).subscribe(
                new SubscriptionRequest(client.getSessionId(), "regex:.*", "")).get();

            assertEquals("[]", server.getComponent(TopicViewServices.class)
                .createTopicView(null, "v", "map regex:s/.* to r/<path(1)>").join().getErrors().toString());
            assertEquals(List.of("SUBSCRIPTION r/a one"), take(received));

            source.internalUpdate(OperationType.APPLICATION, string("two"));
            assertEquals(List.of("VALUE r/a two"), take(received));

            topics.removeTopicAsync(source, OperationType.APPLICATION).toCompletableFuture().get();
            assertEquals(List.of("UNSUBSCRIPTION r/a"), take(received));
        }
        finally {
            server.shutdown("test", null);
            AccessControl.injectAuthorisation(null);
        }
    }
}
