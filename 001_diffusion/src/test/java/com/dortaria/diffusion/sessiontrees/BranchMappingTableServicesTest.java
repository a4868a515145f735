/*
 * Tests branch mapping tables through the components a standalone server wires, with the file
 * store replaced by an in-memory store. Before each test the memory store is added to the
 * inherited pico container before the services are fetched, so the services resolved next use it.
 * put() sends a table through the services and returns their future: validation failures arrive as
 * an ExecutionException from get(), while a permission refusal is thrown straight from the call.
 * The tests cover session routing to topics, consistent reads while tables change, error messages
 * and the EXPOSE_BRANCH permission.
 */
package com.dortaria.diffusion.sessiontrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.StandaloneWiring;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Branch mapping tables through the components a standalone server wires: the topic manager,
 * the session index, the security store's authorisation and real sessions.
 */
class BranchMappingTableServicesTest extends StandaloneWiring {

    /** Keeps the tables in memory, in the shape of the file stores. */
    static final class MemoryStore implements BranchMappingTableFileStore {
        /**
         * LinkedHashMap keeps insertion order, so restore replays tables in the order they were
         * first added. A second add for the same branch replaces the table in place.
         */
        final Map<String, BranchMappingTable> tables = new LinkedHashMap<>();

        @Override
        public void restore(Consumer<? super BranchMappingTable> consumer) {
            tables.values().forEach(consumer);
        }

        @Override
        public void add(BranchMappingTable table) {
            tables.put(table.getSessionTreeBranch(), table);
        }

        @Override
        public void remove(String sessionTreeBranch) {
            tables.remove(sessionTreeBranch);
        }
    }

    private final MemoryStore store = new MemoryStore();
    private BranchMappingTableServices services;

    @BeforeEach
    void wire() {
        // Must come before the lookup below, or the services would be built without this store.
        pico.addComponent(store);
        services = pico.getComponent(BranchMappingTableServices.class);
    }

    private CompletableFuture<Void> put(String source, SessionTrees.BranchMapping... mappings) {
        // The first argument is passed as null in every call here.
        return services.putBranchMappingTable(null, new BranchMappingTableImpl(source, List.of(mappings)));
    }

    @Test
    void sessionSeesTheBranchItsPropertiesSelect() throws Exception {
        addTopic("red/x");
        addTopic("all/x");
        // "/s/" is stored under the key "s", and getBranchMappingTable("/s") finds it. A "red"
        // session matches the first mapping; a "blue" one is matched by the second.
        put("/s/", new BranchMappingImpl("Team = 'red'", "red"),
            new BranchMappingImpl("$Principal = 'user'", "all")).get();

        final BranchMappingTree tree = pico.getComponent(BranchMappingTree.class);
        final TopicTree topicTree = pico.getComponent(TopicTree.class);
        assertEquals(topicTree.findTopic("red/x"), tree.targetFor("s/x", connect("red")));
        assertEquals(topicTree.findTopic("all/x"), tree.forSessionPath("s/x").targetFor(connect("blue")));
        // The reverse lookup from the topic "red/x" finds the session path "s/x".
        assertEquals(Set.of("s/x"), tree.sessionPathsFor("red/x"));
        assertTrue(tree.isPotentialSessionPathWithTargetTopic("s/x"));
        assertEquals("red", services.getBranchMappingTable("/s").getBranchMappings().get(0).getTopicTreeBranch());
        assertEquals(Set.of("s"), store.tables.keySet());

        // A table with no mappings removes the branch from both the services and the store.
        put("s").get();
        assertNull(services.getBranchMappingTable("s"));
        assertTrue(store.tables.isEmpty());
    }

    @Test
    void sessionPathsAreReadWhileTablesChange() throws Exception {
        // 100 tables map to "red", so "red/x" is reachable from 100 session paths before the
        // writer starts.
        for (int i = 0; i < 100; i++) {
            put("s" + i, new BranchMappingImpl("Team = 'red'", "red")).get();
        }
        final BranchMappingTree tree = pico.getComponent(BranchMappingTree.class);
        // The writer adds and removes table "w" 2000 times, so the count of session paths swings
        // between 100 and 101.
        final Thread writer = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                put("w", new BranchMappingImpl("Team = 'red'", "red")).join();
                put("w").join();
            }
        });
        writer.start();
        // A reader must always see a complete state, 100 or 101 paths, never a partial one while
        // the writer runs.
        while (writer.isAlive()) {
            final int paths = tree.sessionPathsFor("red/x").size();
            assertTrue(paths == 100 || paths == 101, paths + " paths");
        }
        // Waits at most 10 seconds for the writer to finish.
        writer.join(10_000);
    }

    @Test
    void invalidTablesAnswerTheirErrors() {
        // The mapping index is 0-based, so the second mapping, with the unquoted value, is
        // reported at index 1.
        assertEquals("Branch mapping at index 1 has an invalid session filter: Expected a quoted value at line 1 column 8",
            assertThrows(ExecutionException.class,
                () -> put("s", new BranchMappingImpl("Team = 'red'", "a"), new BranchMappingImpl("Team = red", "b"))
                    .get()).getCause().getMessage());
        // A target branch of "/" is invalid.
        assertEquals("Branch mapping at index 0 has an invalid target branch",
            assertThrows(ExecutionException.class, () -> put("s", new BranchMappingImpl("Team = 'red'", "/")).get())
                .getCause().getMessage());
    }

    @Test
    void exposingABranchNeedsPermission() throws Exception {
        // "editor" may modify and read below "s" and may expose only "open".
        security("path editor s MODIFY_TOPIC READ_TOPIC\npath editor open EXPOSE_BRANCH");
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("e", "editor"))) {
            // Mapping to "open" succeeds; mapping to "closed" is refused by an exception thrown
            // from put() itself, without calling get().
            put("s", new BranchMappingImpl("Team = 'red'", "open")).get();
            assertThrows(AccessDeniedException.class, () -> put("s", new BranchMappingImpl("Team = 'red'", "closed")));
            // The editor sees branch "s", while a principal with role "other" gets an empty list.
            assertEquals(List.of("s"), services.getSessionTreeBranches(principal("e", "editor")));
        }
        assertEquals(List.of(), services.getSessionTreeBranches(principal("o", "other")));
    }
}
