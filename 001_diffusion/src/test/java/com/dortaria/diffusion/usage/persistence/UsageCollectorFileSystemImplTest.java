/*
 * Tests the usage collector that writes snapshots as newline-delimited JSON, keeping files in an
 * active folder and moving them to an archive folder. Each test builds a collector on a temporary
 * directory and sets instance id i1 and a start time before start. It then writes snapshots, stops
 * the collector and inspects the archive. Each archived file is expected to hold a header line
 * with the instance id and a file number, one line per record, and a footer with the record count
 * and a CRC32 checksum. Other tests cover a failed file switch, a file with no records, a file
 * left by an earlier run and the JSON consumer.
 */
package com.dortaria.diffusion.usage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageCollectorFileSystemImplTest {

    /**
     * Minimal snapshot with one field, serialized as {"sessions":N}, as the last test checks.
     */
    public record Snapshot(int sessions) implements UsageSnapshot {
    }

    @TempDir
    Path dir;

    private UsageCollectorFileSystemImpl start() {
        // Every test starts its collector through this method, so all of them share instance id i1
        // and start time 5.
        final UsageCollectorFileSystemImpl files = new UsageCollectorFileSystemImpl(new UsageFilesImpl(dir, 2));
        files.setInstanceIdentifier("i1");
        files.setInstanceStartTime(5L);
        files.start();
        return files;
    }

    private List<Path> archived() throws Exception {
        // Sorting by name keeps the order of the returned paths stable between runs.
        try (Stream<Path> s = Files.list(dir.resolve("archive"))) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    @Test
    void writesSwitchesAndArchivesFilesWithHeaderAndFooter() throws Exception {
        final UsageCollectorFileSystemImpl files = start();
        files.write(new Snapshot(1)).join();
        // A CollectedUsageSnapshot wrapping snapshot 2 counts as one record, like the plain
        // snapshots.
        files.write(new CollectedUsageSnapshot(new Snapshot(2))).join();
        files.write(new Snapshot(3)).join();
        files.stop();
        // The write after stop completes without failing, yet the record total below stays 3, so
        // snapshot 4 is not archived.
        files.write(new Snapshot(4)).join();

        final ObjectMapper mapper = new ObjectMapper();
        final List<Path> archived = archived();
        assertEquals(2, archived.size());
        int fileNumbers = 0;
        int records = 0;
        for (Path file : archived) {
            final List<String> lines = Files.readAllLines(file);
            final JsonNode header = mapper.readTree(lines.get(0)).get("header");
            assertEquals("i1", header.get("instanceId").asText());
            fileNumbers += header.get("fileNumber").asInt();
            final CRC32 crc = new CRC32();
            // The checksum covers the record lines only, without header, footer or line breaks,
            // each as UTF-8 bytes.
            lines.subList(1, lines.size() - 1).forEach(line -> crc.update(line.getBytes(StandardCharsets.UTF_8)));
            final JsonNode footer = mapper.readTree(lines.get(lines.size() - 1)).get("footer");
            assertEquals(lines.size() - 2, footer.get("count").asInt());
            assertEquals(crc.getValue(), footer.get("checksum").asLong());
            records += lines.size() - 2;
        }
        // The header file numbers of the two files add up to 3, for example 1 and 2.
        assertEquals(3, fileNumbers);
        // Three records in all, snapshots 1 to 3.
        assertEquals(3, records);
    }

    @Test
    void aSwitchWhoseNewFileCannotBeCreatedFailsOnlyThatWrite() throws Exception {
        final UsageCollectorFileSystemImpl files = start();
        final String first = files.getCurrentActiveFileName();
        // Another instance named i1 keeps its files here: it holds the names of the next seconds.
        final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
        final LocalDateTime now = LocalDateTime.now();
        final List<Path> taken = new ArrayList<>();
        for (int s = 0; s < 4; s++) {
            // Names use the yyyy_MM_dd_HH_mm_ss pattern plus _i1.ndjson; files for the current
            // second and the next three are created, skipping the collector's own current file.
            final String name = now.plusSeconds(s).format(format) + "_i1.ndjson";
            if (!name.equals(first)) {
                taken.add(Files.createFile(dir.resolve("active").resolve(name)));
            }
        }
        // Waits, at most 200 times 10 ms, until the clock has left the second in the first file's
        // name, so the writes below fall in a later second.
        for (int i = 0; i < 200 && first.startsWith(LocalDateTime.now().format(format)); i++) {
            Thread.sleep(10);
        }
        // The first write is expected to succeed and the second to fail, which join reports as a
        // CompletionException.
        files.write(new Snapshot(1)).join();
        assertThrows(CompletionException.class, files.write(new Snapshot(2))::join);

        for (Path file : taken) {
            Files.delete(file);
        }
        // With the blocking files deleted, writing works again, and stopping leaves two archived
        // files.
        files.write(new Snapshot(3)).join();
        files.stop();
        assertEquals(2, archived().size());
    }

    @Test
    void deletesAFileWithNoRecords() throws Exception {
        start().stop();
        // Stopping with no records creates no archive folder and leaves the active folder empty.
        assertFalse(Files.exists(dir.resolve("archive")));
        try (Stream<Path> s = Files.list(dir.resolve("active"))) {
            assertEquals(0, s.count());
        }
    }

    @Test
    void archivesAFileLeftActiveByAnEarlierRun() throws Exception {
        Files.createDirectories(dir.resolve("active"));
        // The file already in active is moved to archive under its own name; it is the only file
        // there, as this run wrote no records.
        Files.writeString(dir.resolve("active/old.ndjson"), "{}\n");
        start().stop();
        assertEquals(List.of(dir.resolve("archive/old.ndjson")), archived());
    }

    @Test
    void consumerGetsEachSnapshotAsJson() {
        final List<String> json = new ArrayList<>();
        // The function's null return value plays no part in this test.
        final UsageCollectorSnapshotConsumer consumer = new UsageCollectorSnapshotConsumer(s -> {
            json.add(s);
            return null;
        });
        consumer.write(new CollectedUsageSnapshot(new Snapshot(7)));
        // The wrapped snapshot is written as its own fields, without any trace of the wrapper.
        assertEquals(List.of("{\"sessions\":7}"), json);
    }
}
