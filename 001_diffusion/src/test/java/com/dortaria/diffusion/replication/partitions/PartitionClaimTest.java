package com.dortaria.diffusion.replication.partitions;

import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.NOT_OWNER;
import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.SUCCESS;
import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.UPDATE_CAS_FAILURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.hazelcast.SerialiserConfigurator;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperationsImpl;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationMapConfigurator;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.EntryProcessor;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PartitionClaimTest {

    private static final PersistenceCompacterFactoryImpl FACTORY = new PersistenceCompacterFactoryImpl();
    private static final CompactionFailureHandler HANDLER = (pid, records, e, message) -> { };
    private static HazelcastInstance hz;
    private static PartitionKeys keys;
    private static PartitionOwnersImpl owners;
    private static PartitionLogOperationsImpl operations;
    private static PartitionClaimerImpl claimer;

    @BeforeAll
    static void startMember() {
        final Config config = new Config().setClusterName(UUID.randomUUID().toString());
        config.setProperty("hazelcast.partition.count", "5");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getAutoDetectionConfig().setEnabled(false);
        config.getMemberAttributeConfig().setAttribute("diffusion.id", "m1");
        new SerialiserConfigurator(FACTORY, HANDLER).configureNode(config);
        new TopicReplicationMapConfigurator().configureNode(config);
        hz = Hazelcast.newHazelcastInstance(config);
        keys = new PartitionKeys(hz);
        owners = new PartitionOwnersImpl(hz, keys);
        operations = new PartitionLogOperationsImpl(hz, keys, () -> claimer);
        claimer = new PartitionClaimerImpl(hz, FACTORY, pg -> { }, HANDLER, owners, operations);
    }

    @AfterAll
    static void stopMember() {
        hz.shutdown();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int ownedGeneration(int pid) {
        return owners.forPartition(pid, (g, owned) -> owned ? g.getGeneration() : -2);
    }

    private static EntryProcessor<Integer, PartitionLog, AppendResult> append(int generation, int update) {
        return entry -> {
            final PartitionLog log = entry.getValue();
            final AppendResult result = log.append(generation, update, new PersistenceRecord("a", new byte[] {1}));
            entry.setValue(log);
            return result;
        };
    }

    private static int claim(int pid) throws InterruptedException {
        final int before = owners.forPartition(pid, (g, owned) -> g.getGeneration());
        claimer.claimPartition(pid);
        await(() -> ownedGeneration(pid) == before + 1);
        return before + 1;
    }

    @Test
    void claimsAPartitionAndPublishesItsGeneration() throws Exception {
        final List<String> published = new CopyOnWriteArrayList<>();
        hz.getTopic(PartitionMigrationWatcher.GENERATION_TOPIC).addMessageListener(m -> published.add(m.getMessageObject().toString()));
        final int generation = claim(1);
        assertEquals(generation + 1, claim(1));
        await(() -> published.contains("partition 1 generation " + (generation + 1) + " not recovered"));
    }

    @Test
    void refusesAClaimForAnotherMember() throws Exception {
        assertNull(operations.claimPartition(2, new ClaimPartition("m2", FACTORY, HANDLER, -1))
            .toCompletableFuture().get(10, TimeUnit.SECONDS));
    }

    @Test
    void appendsOnlyAsTheOwnerAndReclaimsAfterAnUpdateConflict() throws Exception {
        final int generation = claim(3);
        assertEquals(SUCCESS, operations.append(3, append(generation, 0)));
        assertEquals(NOT_OWNER, operations.append(3, append(generation + 5, 1)));
        final PartitionLog stored = hz.<Integer, PartitionLog>getMap(PartitionLogOperations.PARTITION_LOG_MAP)
            .get(keys.getKeyForPartitionId(3));
        assertEquals(List.of(new PersistenceRecord("a", new byte[] {1})), stored.getRecords());
        assertEquals(1, operations.tryGetOwnedPartitionRecords(new PartitionGeneration(3, generation, false)).getRecords().size());
        assertNull(operations.tryGetOwnedSerialisedObjects(new PartitionGeneration(3, generation + 7, false)));
        assertEquals(UPDATE_CAS_FAILURE, operations.appendAsync(3, append(generation, 0)).toCompletableFuture().get());
        await(() -> ownedGeneration(3) == generation + 1);
    }

    @Test
    void watcherClaimsEveryPartitionTheMemberOwns() throws Exception {
        final ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
        final PartitionMigrationWatcher watcher =
            new PartitionMigrationWatcher(hz, owners, claimer, new DelegatingMigrationListener(), () -> pool);
        watcher.start();
        await(() -> ownedGeneration(0) >= 0 && ownedGeneration(4) >= 0);
        watcher.stop();
        pool.shutdown();
    }
}
