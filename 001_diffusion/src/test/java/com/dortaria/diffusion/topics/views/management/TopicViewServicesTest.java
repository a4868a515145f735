/*
 * Tests topic views against the components a standalone server wires, with the view store replaced
 * by an in-memory map. Each test creates, lists, gets or removes views through TopicViewServices
 * and the command services built on it. It then checks the topic tree for reference topics that
 * appear, follow their sources' values and disappear as sources and views come and go. Setup adds
 * the store and remote management to the container, fetches the services and hands the evaluation
 * component its collaborators. Calls made inside a CurrentPrincipal block run as that principal,
 * so its permissions decide what a view may do.
 */
package com.dortaria.diffusion.topics.views.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.StandaloneWiring;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.servers.RemoteTopicViewManagement;
import com.dortaria.diffusion.servers.RemoteTopicViewManagementImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Topic views through the components a standalone server wires.
 */
class TopicViewServicesTest extends StandaloneWiring {

    /** Keeps the views in memory, in the shape of the file stores. */
    static final class MemoryStore implements TopicViewFileStore {
        /**
         * LinkedHashMap keeps insertion order, so restore hands views back in the order they were
         * added; adding an existing name replaces that entry in its old position.
         */
        final Map<String, TopicViewModel> views = new LinkedHashMap<>();

        @Override
        public void restore(Consumer<? super TopicViewModel> consumer) {
            // startRestoresStoredViews puts a view here directly and then calls start, expecting
            // its reference topic to appear.
            views.values().forEach(consumer);
        }

        @Override
        public void add(TopicViewModel view) {
            views.put(view.getName(), view);
        }

        @Override
        public void remove(String name) {
            // The first test checks that this map ends empty once its view is removed.
            views.remove(name);
        }
    }

    private final MemoryStore store = new MemoryStore();
    private TopicViewServices views;
    private TopicTree tree;

    @BeforeEach
    void wire() {
        // The in-memory store and the remote management implementation are registered first, so
        // the components fetched below are built with them.
        pico.addComponent(store).addComponent(RemoteTopicViewManagementImpl.class);
        views = pico.getComponent(TopicViewServices.class);
        tree = pico.getComponent(TopicTree.class);
        // The evaluation component gets topic services, the view services and remote management
        // through this setter, after all three come from the container.
        pico.getComponent(TopicViewEvaluationImpl.class).setServices(pico.getComponent(TopicServices.class), views,
            pico.getComponent(RemoteTopicViewManagement.class));
    }

    private CreateTopicViewResult create(String name, String specification) {
        // join waits for creation to finish, so the tree is settled before the test looks at it; a
        // failed creation surfaces here as an exception.
        return views.createTopicView(null, name, specification).join();
    }

    private IBytes value(String path) {
        // Reads the value a topic retains; the tests use it on reference topics such as b/y to see
        // what they mirror.
        return ((UniversalTopic) tree.findTopic(path)).getRetainedBinaryValue();
    }

    @Test
    void viewCreatesUpdatesAndRemovesReferenceTopicsAsSourcesComeAndGo() throws Exception {
        addTopic("a/x");
        // Maps each topic under a/ to b/ plus the segment at index 1, so a/x gives b/x; the empty
        // error list "[]" means the specification parsed.
        assertEquals("[]", create("v", "map regex:a/.* to b/<path(1)>").getErrors().toString());
        assertInstanceOf(ReferenceTopic.class, tree.findTopic("b/x"));

        addTopic("a/y");
        ((UniversalTopic) tree.findTopic("a/y")).internalUpdate(OperationType.APPLICATION, string("hello"));
        assertEquals(string("hello"), value("b/y"));

        // Removing source a/x removes b/x, but the view stays: the list service still reports one
        // view.
        topics.removeTopicAsync(tree.findTopic("a/x"), OperationType.APPLICATION).toCompletableFuture().get();
        assertNull(tree.findTopic("b/x"));
        assertEquals(1, ((ListTopicViewsResult) call(new ListTopicViewsService(views), null)).getViews().size());

        // Removing the view removes its remaining reference topic b/y and deletes the view from
        // the store.
        call(new RemoveTopicViewService(views), "v");
        assertNull(tree.findTopic("b/y"));
        assertEquals(GetTopicViewResult.NO_SUCH_VIEW, (Object) call(new GetTopicViewService(views), "v"));
        assertEquals(Map.of(), store.views);
    }

    @Test
    void badSpecificationAnswersItsErrors() {
        // A bad specification comes back as errors with line and column, not as an exception;
        // "into" starts at column 16, where "to" was expected.
        assertEquals("[Expected 'to' at line 1 column 16]", create("v", "map regex:a/.* into b").getErrors().toString());
        assertEquals("[Expected <path(N)> at line 1 column 20]", create("v", "map regex:a/.* to b<x>").getErrors().toString());
        assertEquals("[Expected delay N milliseconds, seconds or minutes at line 1 column 37]",
            create("v", "map regex:a/.* to b/<path(1)> delay soon").getErrors().toString());
        // None of the failed creations leaves a view named v behind.
        assertNull(views.getTopicView("v"));
    }

    @Test
    void viewNeedsPermissionToCreateAndAddsOnlyWhereItsPrincipalMayModify() throws Exception {
        // Role maker may modify and read views everywhere, select topics under a, and modify
        // topics only at b/x.
        security("global maker MODIFY_TOPIC_VIEWS READ_TOPIC_VIEWS\npath maker a SELECT_TOPIC\n" +
            "path maker b/x MODIFY_TOPIC");
        addTopic("a/x");
        addTopic("a/y");
        // Try-with-resources puts the earlier authentication back on exit, so the later checks run
        // outside the maker principal.
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("m", "maker"))) {
            // Creating a view over c, where maker has no path permission, fails; join surfaces the
            // failure.
            assertThrows(Exception.class, () -> views.createTopicView(null, "w", "map regex:c/.* to d/<path(1)>").join());
            create("v", "map regex:a/.* to b/<path(1)>");
            // The view's text ends with the roles of the principal that created it, here [maker].
            assertEquals("v: map regex:a/.* to b/<path(1)> [maker]",
                ((GetTopicViewResult) call(new GetTopicViewService(views), "v")).getView().toString());
        }
        // b/x is created because maker may modify there; b/y is not, though a/y matches, because
        // maker may not modify at b/y.
        assertInstanceOf(ReferenceTopic.class, tree.findTopic("b/x"));
        assertNull(tree.findTopic("b/y"));
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("o", "other"))) {
            // A principal with role other, which the rules give no permissions, is refused
            // removal.
            assertThrows(AccessDeniedException.class, () -> call(new RemoveTopicViewService(views), "v"));
        }
    }

    @Test
    void earlierViewTakesPrecedenceAtAPath() throws Exception {
        addTopic("a/x");
        addTopic("c/x");
        // Both views map to r/x; view b is created before view a, yet the test expects a to own
        // r/x.
        create("b", "map regex:c/.* to r/<path(1)>");
        create("a", "map regex:a/.* to r/<path(1)>");
        final Topic reference = tree.findTopic("r/x");
        assertEquals("a", ((ReferenceTopic) reference).getTopicView().getName());
    }

    @Test
    void startRestoresStoredViews() throws Exception {
        addTopic("a/x");
        // The view is parsed and stored without going through createTopicView, so it is start that
        // has to bring it into effect.
        store.add(pico.getComponent(TopicViewParser.class).parse("v", "map regex:a/.* to b/<path(1)>"));
        views.start();
        assertInstanceOf(ReferenceTopic.class, tree.findTopic("b/x"));
    }
}
