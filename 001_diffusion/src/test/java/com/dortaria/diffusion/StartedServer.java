package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.string;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.DiffusionControllerTest.TestLicenceLoader;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.TopicServices;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A server started behind a test licence for each case, its topic services, and what its sessions receive. */
public abstract class StartedServer {
    @TempDir
    protected Path home;

    protected DiffusionController server;
    protected TopicServices topics;
    protected final List<Message> received = new CopyOnWriteArrayList<>();

    /** @return the licence that the server starts behind */
    protected LicenceQuery licence() {
        return new TestLicence(0);
    }

    @BeforeEach
    protected void start() throws Exception {
        TestLicenceLoader.licence = licence();
        server = StandaloneWiring.start(home, TestLicenceLoader.class);
        topics = server.getComponent(TopicServices.class);
    }

    @AfterEach
    protected void stop() {
        server.shutdown("test", null);
        AccessControl.injectAuthorisation(null);
        TestLicenceLoader.licence = new TestLicence(0);
    }

    /** @return a server, not yet started, of the home and the properties, with the overrides */
    public static DiffusionController controller(Path home, Properties properties,
        Map<Class<?>, Class<?>> overrides) throws Exception {
        return new DiffusionController(new BootstrapConfig(home, properties), ServerMode.EMBEDDED,
            new ExitManager(ServerMode.EMBEDDED), overrides);
    }

    /** @return the binary delta from one value to another */
    public static IBytes delta(IBytes from, IBytes to) {
        return IBytes.toIBytes(BinaryDeltaType.INSTANCE.toBytes(BinaryDeltaType.INSTANCE.diff(from, to)));
    }

    /** @return the topic added at the path, of the type, with the string value (or none) and the properties */
    protected UniversalTopic add(String path, TopicType type, String value, Map<String, String> properties)
        throws Exception {
        return topics.addTopicAsync(path, OperationType.APPLICATION, topics.newInternalTopicSpecification(type,
            properties), Unconstrained.get(), value == null ? null : string(value)).toCompletableFuture().get()
            .getFirst();
    }
}
