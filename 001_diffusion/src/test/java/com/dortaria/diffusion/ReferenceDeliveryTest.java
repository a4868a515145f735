package com.dortaria.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A session subscribed to a topic view's reference topic receives the source's values and the reference's end. */
class ReferenceDeliveryTest {
    @TempDir
    Path home;

    private final List<Message> received = new CopyOnWriteArrayList<>();

    private static IBytes string(String s) {
        return IBytes.toIBytes(CborDataType.STRING.toBytes(s));
    }

    private List<String> take() {
        final List<String> result = received.stream().map(m -> (TopicMessage) m).map(m -> m.getType() + " " +
            m.getPath() + (m.getValue() == null ? "" : " " + CborDataType.STRING.readValue(m.getValue().getValue())))
            .collect(Collectors.toList());
        received.clear();
        return result;
    }

    @Test
    void referenceTopicFollowsItsSourceToSubscribedSession() throws Exception {
        final DiffusionController server = SessionServiceMessagesTest.start(home);
        try {
            final TopicServices topics = server.getComponent(TopicServices.class);
            assertEquals("[]", server.getComponent(SecurityServicesImpl.class).updateSecurityStore(null,
                new SecurityCommandScript("path reader r READ_TOPIC")).join().getErrors().toString());
            final UniversalTopic source = topics.addTopicAsync("s/a", OperationType.APPLICATION,
                topics.newInternalTopicSpecification(TopicType.STRING, Map.of()), Unconstrained.get(),
                string("one")).toCompletableFuture().get().getFirst();
            final ClientPackageInterface client = SessionServiceMessagesTest.connect(server, "reader", received::add);
            server.getComponent(ClientServicesImpl.class).subscribe(
                new SubscriptionRequest(client.getSessionId(), "regex:.*", "")).get();

            assertEquals("[]", server.getComponent(TopicViewServices.class)
                .createTopicView(null, "v", "map regex:s/.* to r/<path(1)>").join().getErrors().toString());
            assertEquals(List.of("SUBSCRIPTION r/a one"), take());

            source.internalUpdate(OperationType.APPLICATION, string("two"));
            assertEquals(List.of("VALUE r/a two"), take());

            topics.removeTopicAsync(source, OperationType.APPLICATION).toCompletableFuture().get();
            assertEquals(List.of("UNSUBSCRIPTION r/a"), take());
        }
        finally {
            server.shutdown("test", null);
            AccessControl.injectAuthorisation(null);
        }
    }
}
