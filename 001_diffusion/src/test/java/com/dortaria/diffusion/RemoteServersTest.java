package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.tcp.ClientConnection;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerServices;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Links between two servers started behind the licence in this JVM, each on a free port, and views over them. */
class RemoteServersTest {
    @TempDir
    Path home;

    /**
     * The first test replaces primary with a restarted server; stop() shuts down whichever is
     * current.
     */
    private DiffusionController primary;
    private DiffusionController secondary;

    @BeforeEach
    void start() throws Exception {
        primary = server(home.resolve("primary"), new Properties());
        secondary = server(home.resolve("secondary"), new Properties());
    }

    /**
     * @return a server where principal link, password secret, may subscribe sessions to the topics under t, and
     *         topics t/a and t/b hold "one"
     */
    private static DiffusionController server(Path home, Properties properties) throws Exception {
        // Uses TestLicenceLoader, so the server starts with its static licence and no licence
        // file.
        final DiffusionController server =
            StandaloneWiring.start(home, DiffusionControllerTest.TestLicenceLoader.class, properties);
        final SystemAuthenticationStore store = server.getComponent(SystemAuthenticationStore.class);
        final List<ErrorReport> errors = new ArrayList<>();
        // Principal link with password secret and role linker; apply reports problems into errors,
        // which must stay empty.
        store.setModel(store.getModel().apply("principal link linker\npassword link secret", errors));
        assertEquals(List.of(), errors);
        // Role linker gets global MODIFY_SESSION and VIEW_SERVER, plus READ_TOPIC and SELECT_TOPIC
        // on path t, which covers t/a and t/b.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class),
            "global linker MODIFY_SESSION VIEW_SERVER\npath linker t READ_TOPIC SELECT_TOPIC");
        final TopicServices topics = server.getComponent(TopicServices.class);
        // Both topics start at "one", the value reference topics show first after a link.
        for (String path : List.of("t/a", "t/b")) {
            topics.addTopicAsync(path, OperationType.APPLICATION, topics.newInternalTopicSpecification(
                TopicType.STRING, Map.of()), Unconstrained.get(), string("one")).toCompletableFuture().get();
        }
        return server;
    }

    @AfterEach
    void stop() {
        secondary.shutdown("test", null);
        primary.shutdown("test", null);
        // AccessControl's authorisation is static and is cleared so it does not reach later tests.
        AccessControl.injectAuthorisation(null);
    }

    private static String create(DiffusionController server, String name, Type type, DiffusionController to) {
        // Builds a ws URL to the target's connector port on localhost.
        return create(server, name, type, "ws://127.0.0.1:" + to.getComponent(ConnectorManagerImpl.class).getPort());
    }

    /**
     * Every definition logs in as link/secret; join waits for creation, and the error list becomes
     * a string where "[]" means no errors.
     */
    private static String create(DiffusionController server, String name, Type type, String url) {
        return server.getComponent(RemoteServerServices.class).createRemoteServer(null,
            new RemoteServerDefinition(name, type, url, "link", "secret", 50L)).toCompletableFuture().join()
            .getErrors().toString();
    }

    /**
     * Lists each remote server as "name STATE", for example "[p CONNECTED]".
     */
    private static String states(DiffusionController server) {
        return server.getComponent(RemoteServerServices.class).getRemoteServers().stream()
            .map(s -> s.getName() + " " + s.getConnectionState()).toList().toString();
    }

    private String view(String specification) {
        return secondary.getComponent(TopicViewServices.class).createTopicView(null, "v", specification).join()
            .getErrors().toString();
    }

    /** @return the value of the secondary's reference topic at the path, or null if there is none */
    private String reference(String path) {
        // Null both when nothing is at the path and when the topic there is not a reference topic,
        // so await(null, ...) is met by either.
        final var topic = secondary.getComponent(TopicTree.class).findTopic(path);
        return topic instanceof ReferenceTopic ?
            CborDataType.STRING.readValue(((ReferenceTopic) topic).getRetainedBinaryValue()) : null;
    }

    private static <T> void await(T expected, Supplier<T> actual) throws InterruptedException {
        // Up to 250 checks 20 ms apart, about five seconds, then one last assertion so a failure
        // shows the final value.
        for (int i = 0; i < 250 && !Objects.equals(expected, actual.get()); i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    void secondaryInitiatorLinksAndItsViewFollowsTheRemoteTopicsUntilTheLinkIsLostThenLinksAgain() throws Exception {
        assertEquals("[]", create(secondary, "p", Type.SECONDARY_INITIATOR, primary));
        await("[p CONNECTED]", () -> states(secondary));
        // path(1) keeps the path from its second segment on, so primary's t/b maps to r/b and t/a
        // to r/a.
        assertEquals("[]", view("map regex:t/.* from p to r/<path(1)>"));
        await("one", () -> reference("r/b"));
        assertEquals("STRING one", secondary.getComponent(TopicTree.class).findTopic("r/b").getTopicSpecification()
            .getType() + " " + reference("r/b"));

        // Removing t/b on primary must remove r/b, and setting t/a to "two" must reach r/a.
        primary.getComponent(TopicServices.class).removeTopicAsync(primary.getComponent(TopicTree.class)
            .findTopic("t/b"), OperationType.APPLICATION).toCompletableFuture().get();
        await(null, () -> reference("r/b"));
        primary.getComponent(ConditionalUpdater.class)
            .set("t/a", CborDataType.STRING, string("two"), Unconstrained.get()).toCompletableFuture().get();
        await("two", () -> reference("r/a"));

        // With primary down its references go and the link on the secondary moves to RETRYING.
        primary.shutdown("test", null);
        await(null, () -> reference("r/a"));
        await("[p RETRYING]", () -> states(secondary));

        // The restarted primary must listen on the port the link's URL names, so it is read from
        // the stopped controller; its new home gives fresh topics at "one", so r/a returns to
        // "one", not "two".
        final Properties samePort = new Properties();
        samePort.setProperty(ConnectorManagerImpl.PORT,
            String.valueOf(primary.getComponent(ConnectorManagerImpl.class).getPort()));
        primary = server(home.resolve("restarted"), samePort);
        await("one", () -> reference("r/a"));
        assertEquals("[p CONNECTED]", states(secondary));
    }

    @Test
    void removedRemoteServersLinkClosesAndItsReferencesGo() throws Exception {
        create(secondary, "p", Type.SECONDARY_INITIATOR, primary);
        view("map regex:t/.* from p to r/<path(1)>");
        await("one", () -> reference("r/a"));

        // Removing the definition closes the link, drops its references and empties the list of
        // remote servers.
        secondary.getComponent(RemoteServerServices.class).removeRemoteServer(null, "p").toCompletableFuture().get();
        await(null, () -> reference("r/a"));
        assertEquals("[]", states(secondary));
    }

    @Test
    void primaryInitiatorLinksToASecondaryAcceptorWhoseViewTakesThePrimarysTopics() throws Exception {
        // A SECONDARY_ACCEPTOR gets no URL and stays INACTIVE until a primary initiator with the
        // same name s connects to it.
        assertEquals("[]", create(secondary, "s", Type.SECONDARY_ACCEPTOR, ""));
        assertEquals("[s INACTIVE]", states(secondary));
        assertEquals("[]", view("map regex:t/.* from s to r/<path(1)>"));
        assertEquals("[]", create(primary, "s", Type.PRIMARY_INITIATOR, secondary));
        await("one", () -> reference("r/a"));
        assertEquals("[s CONNECTED]", states(secondary));
        // A link session on primary lists remote servers and sees its own record s as CONNECTED;
        // pushed messages are ignored and the connection closes with the try block.
        try (ClientConnection client = ClientConnection.connect("127.0.0.1",
            primary.getComponent(ConnectorManagerImpl.class).getPort(), "link", "secret", Map.of(), 0L, m -> { })) {
            final ListRemoteServersResult listed = client.<ListRemoteServersResult>request(
                CommonServices.LIST_REMOTE_SERVERS.getId(), null).get(5, TimeUnit.SECONDS);
            assertEquals("s CONNECTED", listed.getServers().get(0).getName() + " "
                + listed.getServers().get(0).getConnectionState());
        }
    }

    @Test
    void viewNamingAnUnknownServerIsRefusedAndAServerWhereNothingListensIsRetried() throws Exception {
        // No server q is defined; column 21 is where q stands in the specification text.
        assertEquals("[Unknown remote server 'q' at line 1 column 21]", view("map regex:t/.* from q to r/<path(1)>"));
        // Nothing listens on port 1 of localhost, so creation succeeds with no errors but the link
        // stays RETRYING.
        assertEquals("[]", create(secondary, "p", Type.SECONDARY_INITIATOR, "ws://127.0.0.1:1"));
        await("[p RETRYING]", () -> states(secondary));
    }
}
