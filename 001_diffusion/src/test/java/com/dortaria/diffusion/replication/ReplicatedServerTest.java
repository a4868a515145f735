/*
 * Starts a single replicating server that forms a cluster of one, with its licence loader and
 * topic removal services swapped for test subclasses. Loader supplies a TestLicence that grants
 * whatever the static granted array holds. TopicsGrabber stores the container's topic manager and
 * topic tree in static fields, which the tests read. One test adds topics and then changes a
 * topic's value by delta, by asynchronous delta and by synchronous set, checking the Hazelcast
 * partition logs after each change. The other test removes topic replication from the licence and
 * expects the start to fail. Static state is reset after each test, because it outlives the
 * controller.
 */
package com.dortaria.diffusion.replication;

import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.StartedServer.delta;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.SESSION_REPLICATION;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.TOPIC_REPLICATION;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.StartedServer;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.LicenceQuery.ProductFeature;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.update.UpdateResult;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server that replicates, as the lone member of its cluster, behind the licence check. */
public class ReplicatedServerTest {

    /**
     * These are static because the container, not the test, builds TopicsGrabber. Volatile makes
     * the values written in its constructor visible to the test thread.
     */
    private static volatile TopicManagerImpl topics;
    private static volatile TopicTree tree;
    /**
     * Loader reads this at the moment the licence is fetched, so a test can narrow it before
     * calling start.
     */
    private static volatile ProductFeature[] granted = {SESSION_REPLICATION, TOPIC_REPLICATION};

    static {
        // This runs in a static initialiser so the property is set before any test in this class
        // creates a Hazelcast instance.
        System.setProperty("hazelcast.phone.home.enabled", "false");
    }

    @TempDir
    Path home;

    /** Hands on a licence that grants the features the test names. */
    public static final class Loader extends LicenceLoaderImpl {
        /** @param config the bootstrap configuration */
        public Loader(BootstrapConfig config) {
            super(config);
        }

        @Override
        public LicenceQuery getLicence() {
            // A topic limit of zero means no limit, and the features come from the array as it
            // stands when the server asks.
            return new TestLicence(0, granted);
        }
    }

    /** Hands the container's topic services to the test. */
    public static final class TopicsGrabber extends ReplicationTopicRemovalServices {
        /**
         * @param topicServices the topic services
         * @param topicTree the topics
         */
        public TopicsGrabber(TopicServices topicServices, TopicTree topicTree) {
            super(topicServices, topicTree);
            // The cast assumes the container's topic services are a TopicManagerImpl; any other
            // type would throw and stop the server start.
            topics = (TopicManagerImpl) topicServices;
            tree = topicTree;
        }
    }

    @AfterEach
    void forgetTheServersAuthorisation() {
        // Authorisation is held statically in AccessControl, so it is cleared here to keep this
        // server's authorisation out of the next test.
        AccessControl.injectAuthorisation(null);
        // Restores the default features after a test has narrowed them.
        granted = new ProductFeature[] {SESSION_REPLICATION, TOPIC_REPLICATION};
    }

    private DiffusionController controller(String kind) throws Exception {
        final Properties properties = new Properties();
        properties.setProperty(ReplicationConfigImpl.ENABLED, "true");
        // The kind argument names which replication feature to enable, such as topics.
        properties.setProperty(kind, "true");
        // Only topics under path "a" are to be replicated.
        properties.setProperty(ReplicationConfigImpl.TOPICS_INCLUDED, "a");
        // An empty member list means the server joins no other member and forms a cluster of one.
        properties.setProperty(ReplicationConfigImpl.MEMBERS, "");
        // The map replaces the named container classes with the test subclasses above.
        return StartedServer.controller(home, properties,
            Map.of(LicenceLoaderImpl.class, Loader.class, ReplicationTopicRemovalServices.class, TopicsGrabber.class));
    }

    /** Waits until the member has claimed the log of every partition. */
    private static IMap<Integer, PartitionLog> claimedLogs() throws Exception {
        // Takes the first Hazelcast instance in the JVM; the test relies on the server having
        // created exactly one.
        final HazelcastInstance hz = Hazelcast.getAllHazelcastInstances().iterator().next();
        final IMap<Integer, PartitionLog> logs = hz.getMap(PartitionLogOperations.PARTITION_LOG_MAP);
        // Polls up to 2400 times at 25 ms, about 60 seconds, until the log map holds one entry per
        // partition. The assertion after the loop makes a timeout fail the test.
        for (int i = 0; i < 2400 && logs.size() < hz.getPartitionService().getPartitions().size(); i++) {
            Thread.sleep(25);
        }
        assertEquals(hz.getPartitionService().getPartitions().size(), logs.size());
        return logs;
    }

    private static void stop(DiffusionController controller) {
        // After shutdown, no Hazelcast instance may remain, so the next test's claimedLogs finds
        // only its own server's instance.
        controller.shutdown("test", null);
        assertTrue(controller.isStopped());
        assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());
    }

    @Test
    void logsTheAddTheValueADeltaOrASynchronousSetGivesATopicAtAnIncludedPath() throws Exception {
        final DiffusionController controller = controller(ReplicationConfigImpl.TOPICS);
        controller.start();
        final IMap<Integer, PartitionLog> logs = claimedLogs();
        final IBytes one = string("a value long enough that a small change is sent as a delta");
        // Only "a/b" lies under the included path "a", so the log records checked next must hold
        // just that one add, whereas "c" must not appear.
        for (String path : List.of("a/b", "c")) {
            topics.addTopicAsync(path, OperationType.APPLICATION,
                topics.newInternalTopicSpecification(TopicType.STRING, Map.of()), Unconstrained.get(), one)
                .toCompletableFuture().get();
        }
        assertEquals(List.of(new PersistenceRecord("a/b", one.toByteArray(), TopicType.STRING)),
            logs.values().stream().flatMap(log -> log.getRecords().stream()).collect(Collectors.toList()));
        final UniversalTopic topic = (UniversalTopic) tree.findTopic("a/b");

        // Differs from one only in its last character, so the change is sent as a delta.
        final IBytes two = string("a value long enough that a small change is sent as a delts");
        // Synchronous delta path; the log's newest record must then hold the whole new value, not
        // the delta.
        assertEquals(UpdateResult.SUCCESS, topic.internalApplyDelta(OperationType.APPLICATION, delta(one, two)));
        assertArrayEquals(two.toByteArray(), lastValue(logs));
        final IBytes three = string("a value long enough that a small change is sent as a deltx");
        // The same check through the asynchronous delta path.
        topic.applyDeltaAsync(OperationType.APPLICATION, delta(two, three)).toCompletableFuture().get();
        assertArrayEquals(three.toByteArray(), lastValue(logs));
        // A one-character value, applied through the synchronous set path.
        final IBytes four = string("x");
        assertEquals(UpdateResult.SUCCESS, topic.internalUpdate(OperationType.APPLICATION, four));
        assertArrayEquals(four.toByteArray(), lastValue(logs));
        stop(controller);
    }

    /** The value of the latest record in the one log that holds a topic. */
    private static byte[] lastValue(IMap<Integer, PartitionLog> logs) {
        // Takes the first non-empty log, which is correct only because a single topic is
        // replicated. If every log were empty, get(0) would throw.
        final List<PersistenceRecord> records = logs.values().stream().map(PartitionLog::getRecords)
            .filter(log -> !log.isEmpty()).collect(Collectors.toList()).get(0);
        // The last record in the list is taken as the latest write.
        return records.get(records.size() - 1).getValue();
    }

    @Test
    void refusesTopicReplicationWithoutTheFeature() throws Exception {
        // Grants session replication only, while the controller below asks for topic replication.
        granted = new ProductFeature[] {SESSION_REPLICATION};
        final DiffusionController controller = controller(ReplicationConfigImpl.TOPICS);
        // The message must match the localised not-licensed text that names TOPIC_REPLICATION.
        final DiffusionLicenceException e = assertThrows(DiffusionLicenceException.class, controller::start);
        assertEquals(I18nUtils.formatMessage("LICENCE_NOT_LICENSED_FOR_FEATURE", TOPIC_REPLICATION).getText(),
            e.getMessage());
        // The failed start must not leave the server marked as started.
        assertFalse(controller.isStarted());
    }
}
