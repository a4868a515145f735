/*
 * Tests a partition log on its own, with no cluster. Appends are checked against the current
 * generation and update number, and records for the same path are compacted so only the latest one
 * remains. The tests also check that the serialiser round-trips the whole log, and that a
 * compaction failure goes to the handler while the append still succeeds. The last test checks
 * that the failure handler dumps the records to a file and requests a shutdown.
 */
package com.dortaria.diffusion.replication.topic.log;

import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.NOT_OWNER;
import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.SUCCESS;
import static com.dortaria.diffusion.replication.topic.log.PartitionLog.AppendResult.UPDATE_CAS_FAILURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionLogTest {

    private final List<List<PersistenceRecord>> failures = new ArrayList<>();
    /**
     * Keeps every record list the log passes to the handler. JUnit builds a new test instance per
     * test, so each test starts with an empty list.
     */
    private final CompactionFailureHandler handler = (pid, records, e, message) -> failures.add(records);
    private final PersistenceCompacterFactoryImpl factory = new PersistenceCompacterFactoryImpl();

    private static PersistenceRecord record(String path, String value) {
        // A null value gives a record with null bytes. In these tests such a record deletes its
        // path from the log.
        return new PersistenceRecord(path, value == null ? null : value.getBytes());
    }

    @Test
    void appendsOnlyForTheCurrentGenerationAndUpdate() {
        final PartitionLog log = new PartitionLog(3, factory, handler);
        // `newGeneration` returns one more than its argument: -1 gives 0, and 5 gives 6 further
        // down. Each new generation resets the update number to 0.
        assertEquals(0, log.newGeneration(-1));
        assertEquals(SUCCESS, log.append(0, 0, record("a", "1")));
        // Update 0 was used by the previous append. Reusing it is a conflict and not a refusal of
        // ownership.
        assertEquals(UPDATE_CAS_FAILURE, log.append(0, 0, record("a", "2")));
        assertEquals(NOT_OWNER, log.append(1, 1, record("a", "2")));
        // Both records go in under the single update number 1, so the next append uses update 2.
        assertEquals(SUCCESS, log.append(0, 1, record("b", "1"), record("a", "3")));
        assertEquals(SUCCESS, log.append(0, 2, List.of(record("b", null), record("c", "1"))));
        // "b" was deleted by its null record and "a" keeps only its latest value "3". That leaves
        // [a=3, c=1].
        assertEquals(List.of(record("a", "3"), record("c", "1")), log.getRecords());
        assertEquals(6, log.newGeneration(5));
        assertEquals(0, log.getUpdate());
        // A recovery mark made under the stale generation 0 is refused. Under the current
        // generation 6 it succeeds.
        assertEquals(NOT_OWNER, log.markFileRecoveryComplete(0, 0));
        assertEquals(SUCCESS, log.markFileRecoveryComplete(6, 0));
        assertTrue(log.isFileRecoveryComplete());
    }

    @Test
    void roundTripsThroughItsSerialiser() throws Exception {
        final PartitionLog log = new PartitionLog(270, factory, handler);
        // The generation becomes 2. The three calls below use updates 0, 1 and 2, so the next
        // expected update is 3.
        log.newGeneration(1);
        log.append(2, 0, List.of(record("a", "1"), record("b", "2")));
        log.addSerialisedObject(2, 1, new SerialisedObject(new SerialisedKey("k"), new byte[] {1, 2}));
        log.markFileRecoveryComplete(2, 2);
        final PartitionLogSerialiser serialiser = new PartitionLogSerialiser(
            new PersistenceRecordSerialiser(), factory, handler, new SerialisedObjectSerialiser());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, log);
        final PartitionLog read = serialiser.read(new ByteArrayInputStream(out.toByteArray()));
        // The log read back must be equal to the original as a whole, not only in the fields
        // checked after it.
        assertEquals(log, read);
        assertEquals(270, read.getPartitionId());
        assertEquals(1, read.getSerialisedObjects().getAll().size());
        // Update 3 is accepted after reading, which shows that the generation and update number
        // survived serialisation along with the data.
        assertEquals(SUCCESS, read.removeSerialisedObject(2, 3, new SerialisedKey("k")));
        assertTrue(read.getSerialisedObjects().getAll().isEmpty());
    }

    @Test
    void aCompactionFailureIsHandedOnAndTheAppendStillSucceeds() {
        final PartitionLog log = new PartitionLog(3, factory, handler);
        log.newGeneration(-1);
        log.append(0, 0, record("a", "1"));
        // Appending a null record makes compaction fail. The append still reports SUCCESS, and the
        // handler receives the records as they were before, [a=1].
        assertEquals(SUCCESS, log.append(0, 1, (PersistenceRecord) null));
        assertEquals(List.of(List.of(record("a", "1"))), failures);
    }

    @Test
    void failureHandlerDumpsTheRecordsAndShutsDown(@TempDir Path dir) throws Exception {
        final CompletableFuture<String> reason = new CompletableFuture<>();
        // The `Shutdown` lambda completes the future with the reason text. `dir` is where the
        // handler writes its dump file.
        new CompactionFailureHandlerImpl((text, admin) -> reason.complete(text), dir,
            new FileRecordFactoriesImpl().createFileWriterFactory())
            .handleFailure(7, List.of(record("a", "1")), new IllegalStateException(),
                I18nUtils.formatMessage("CLUSTERING_FAILED_TO_COMPACT_PARTITION_LOG"));
        // The shutdown reason is the resolved text of the message key passed in.
        assertEquals("Failed to compact a partition log", reason.get(10, TimeUnit.SECONDS));
        try (var files = Files.list(dir)) {
            final Path dump = files.findFirst().orElseThrow();
            // The dump file's name carries the partition id 7 as "007".
            assertTrue(dump.getFileName().toString().startsWith("C_007_"));
            // Reading the dump back yields the one record the handler was given.
            assertEquals(record("a", "1"), new PersistenceRecordSerialiser().read(Files.newInputStream(dump)));
        }
    }
}
