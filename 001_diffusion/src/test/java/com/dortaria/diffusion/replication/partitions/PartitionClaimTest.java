/*
 * Starts one real Hazelcast member with five partitions and wires the partition components into a
 * picocontainer. It then drives partition claims and log appends against that member. The member,
 * the container and the components are static and shared by every test. Each test works on a
 * different partition (1, 2 or 3), and `claim` reads the current generation before it starts, so
 * the tests do not depend on the order they run in. `await` polls shared state because the
 * generations change asynchronously.
 */
package com.dortaria.diffusion.replication.partitions;

import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.NOT_OWNER;
import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.SUCCESS;
import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.UPDATE_CAS_FAILURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;
import com.dortaria.diffusion.replication.hazelcast.HazelcastInstanceProvider;
import com.dortaria.diffusion.replication.hazelcast.SerialiserConfigurator;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer.PartitionClaimerSupplier;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandlerImpl;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperationsImpl;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationMapConfigurator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.EntryProcessor;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionClaimTest {

    /**
     * Needed only to build the `ClaimPartition` sent in `refusesAClaimForAnotherMember`. The
     * handler ignores every failure it is given.
     */
    private static final PersistenceCompacterFactoryImpl FACTORY = new PersistenceCompacterFactoryImpl();
    private static final CompactionFailureHandler HANDLER = (pid, records, e, message) -> { };
    /**
     * Served to the components as their common thread pool. It is shut down in `stopMember` after
     * the container has stopped.
     */
    private static final ScheduledExecutorService POOL = Executors.newSingleThreadScheduledExecutor();
    private static MutablePicoContainer container;
    private static HazelcastInstance hz;
    private static PartitionKeys keys;
    private static PartitionOwnersImpl owners;
    private static PartitionLogOperationsImpl operations;
    private static PartitionClaimerImpl claimer;

    /** Wires the partition components as the server does, on a member that joins no other. */
    @BeforeAll
    static void startMember(@TempDir Path home) throws Exception {
        // A random cluster name keeps this member from forming a cluster with a member from any
        // other run.
        final String cluster = UUID.randomUUID().toString();
        container = new PicoBuilder().withCaching().withConstructorInjection().withLifecycle().withLocking().build();
        container.addComponent((HazelcastConfigurator) config -> {
            // The partition count of 5 must match the bound of the claim-wait loop below and the
            // partition ids used by the tests.
            config.setClusterName(cluster).setProperty("hazelcast.partition.count", "5")
                .setProperty("hazelcast.phone.home.enabled", "false").setProperty("hazelcast.logging.type", "slf4j");
            config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
            config.getNetworkConfig().getJoin().getAutoDetectionConfig().setEnabled(false);
        });
        // A `Shutdown` that does nothing, so that a component requesting a shutdown cannot end the
        // test run.
        container.addComponent(Shutdown.class, (Shutdown) (reason, admin) -> { });
        container.addComponent(new BootstrapConfig(home, new Properties()));
        container.addComponent(ServerConfig.class, (ServerConfig) () -> "logs");
        container.addComponent(CommonThreadPools.class, (CommonThreadPools) () -> POOL);
        container.addAdapter(new HazelcastInstanceProvider());
        container.addComponent(FileRecordFactoriesImpl.class).addComponent(PersistenceCompacterFactoryImpl.class)
            .addComponent(CompactionFailureHandlerImpl.class).addComponent(DelegatingMigrationListener.class)
            .addComponent(MigrationListenerConfigurator.class).addComponent(SerialiserConfigurator.class)
            .addComponent(TopicReplicationMapConfigurator.class).addComponent(PartitionKeys.class)
            .addComponent(PartitionOwnersImpl.class).addComponent(PartitionLogOperationsImpl.class)
            .addComponent(PartitionClaimerImpl.class).addComponent(BasicRecoverPartition.class)
            .addComponent(PartitionMigrationWatcher.class);
        // The supplier looks the claimer up in the container each time it is called, rather than
        // capturing an instance when it is added.
        container.addComponent(PartitionClaimerSupplier.class,
            (PartitionClaimerSupplier) () -> container.getComponent(PartitionClaimer.class));
        // Starting the container runs the component lifecycle. That starts the Hazelcast member
        // through the provider and lets the watcher begin claiming partitions.
        container.start();
        hz = container.getComponent(HazelcastInstance.class);
        keys = container.getComponent(PartitionKeys.class);
        owners = container.getComponent(PartitionOwnersImpl.class);
        operations = container.getComponent(PartitionLogOperationsImpl.class);
        claimer = container.getComponent(PartitionClaimerImpl.class);
        // The watcher claims every partition the member owns as it starts.
        for (int pid = 0; pid < 5; pid++) {
            final int partition = pid;
            // Blocks until partition `partition` is owned at generation 0. Every later `claim`
            // counts up from that value.
            await(() -> ownedGeneration(partition) == 0);
        }
    }

    @AfterAll
    static void stopMember() {
        container.stop();
        container.dispose();
        // Stopping and disposing the container must also have shut down the Hazelcast member
        // created by the provider.
        assertFalse(hz.getLifecycleService().isRunning());
        POOL.shutdown();
    }

    /**
     * Polls up to 200 times at 25 ms intervals, about 5 seconds in all. It then checks once more,
     * so that a timeout fails with an assertion rather than returning quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int ownedGeneration(int pid) {
        // -2 stands for "not owned". It can never equal the generations the tests wait for, which
        // are 0 or more.
        return owners.forPartition(pid, (g, owned) -> owned ? g.getGeneration() : -2);
    }

    /**
     * The processor runs against the stored log entry. `setValue` writes the changed log back into
     * the map, and without it the append would not be kept. The result reports whether the
     * generation and update number were accepted.
     */
    private static EntryProcessor<Integer, PartitionLog, AppendResult> append(int generation, int update) {
        return entry -> {
            final PartitionLog log = entry.getValue();
            final AppendResult result = log.append(generation, update, new PersistenceRecord("a", new byte[] {1}));
            entry.setValue(log);
            return result;
        };
    }

    private static int claim(int pid) throws InterruptedException {
        // Reads the generation whether or not the member owns the partition at that moment. For
        // example, if `before` is 0, the claim must raise the owned generation to 1, and 1 is
        // returned.
        final int before = owners.forPartition(pid, (g, owned) -> g.getGeneration());
        claimer.claimPartition(pid);
        await(() -> ownedGeneration(pid) == before + 1);
        return before + 1;
    }

    @Test
    void claimsAPartitionAndPublishesItsGeneration() throws Exception {
        final List<String> published = new CopyOnWriteArrayList<>();
        // The listener is registered before either claim, so neither generation's message can be
        // missed.
        hz.getTopic(PartitionMigrationWatcher.GENERATION_TOPIC).addMessageListener(m -> published.add(m.getMessageObject().toString()));
        final int generation = claim(1);
        // Two claims in a row raise the generation by one each: if the first returns g, the second
        // returns g + 1. The message for g + 1 reports that generation as not recovered.
        assertEquals(generation + 1, claim(1));
        await(() -> published.contains("partition 1 generation " + (generation + 1) + " not recovered"));
    }

    @Test
    void refusesAClaimForAnotherMember() throws Exception {
        // A claim naming a member other than this one must complete with null rather than take the
        // partition. The 10 second limit keeps a hung future from stalling the run.
        assertNull(operations.claimPartition(2, new ClaimPartition("another", FACTORY, HANDLER, -1))
            .toCompletableFuture().get(10, TimeUnit.SECONDS));
    }

    @Test
    void appendsOnlyAsTheOwnerAndReclaimsAfterAnUpdateConflict() throws Exception {
        final int generation = claim(3);
        // With the current generation, update 0 is accepted. With a generation five higher, which
        // is not current, update 1 is refused as NOT_OWNER.
        assertEquals(SUCCESS, operations.append(3, append(generation, 0)));
        assertEquals(NOT_OWNER, operations.append(3, append(generation + 5, 1)));
        // Reads the log straight from the Hazelcast map using the key for partition 3. Only the
        // accepted record is stored, so the refused append left nothing behind.
        final PartitionLog stored = hz.<Integer, PartitionLog>getMap(PartitionLogOperations.PARTITION_LOG_MAP)
            .get(keys.getKeyForPartitionId(3));
        assertEquals(List.of(new PersistenceRecord("a", new byte[] {1})), stored.getRecords());
        // Records are returned only when the generation asked for is the owned one. Asking for
        // generation + 7 yields null.
        assertEquals(1, operations.tryGetOwnedPartitionRecords(new PartitionGeneration(3, generation, false)).getRecords().size());
        assertNull(operations.tryGetOwnedSerialisedObjects(new PartitionGeneration(3, generation + 7, false)));
        // Update 0 has already been used, so reusing it conflicts. The test then expects the
        // partition to be reclaimed, which raises the owned generation by exactly one.
        assertEquals(UPDATE_CAS_FAILURE, operations.appendAsync(3, append(generation, 0)).toCompletableFuture().get());
        await(() -> ownedGeneration(3) == generation + 1);
    }
}
