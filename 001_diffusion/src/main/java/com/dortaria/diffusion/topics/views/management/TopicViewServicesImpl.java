package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides access to topic views.
 */
@ThreadSafe
public class TopicViewServicesImpl
        implements TopicViewServices, ReplaceableReplicableServices<TopicViewModel> {

    private static final ImmutableEnumSet SELECT_TOPIC_PERMISSIONS =
            ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    private final TopicViewStore store;

    private final TopicViewFileStore fileStore;

    private final TopicViewParser parser;

    private final TopicViewsListener listener;

    /**
     * Constructor.
     *
     * <p/>
     * Does not load persisted topic views until {@link #start()} has been called.
     *
     * @param store The topic view store
     * @param fileStore The topic view file store
     * @param parser The topic view parser
     * @param handler The listener
     */
    public TopicViewServicesImpl(
            TopicViewStore store,
            TopicViewFileStore fileStore,
            TopicViewParser parser,
            TopicViewsListener handler) {
        this.store = store;
        this.fileStore = fileStore;
        this.parser = parser;
        this.listener = handler;
    }

    @Override
    public final void start() {
        // Restored views go into the store and to the listener but are not written back to the
        // file store they came from. This runs without the lock that putLocal and removeLocal
        // hold.
        fileStore.restore(view -> {
            store.putView(view);
            listener.onViewCreated(view);
        });
    }

    @Override
    public final void stop() {
        // Nothing to do here
    }

    @Override
    public CompletableFuture<CreateTopicViewResult> createTopicView(
            SessionDescription session,
            String name,
            String specification) {

        final CompletableFuture<CreateTopicViewResult> cf = new CompletableFuture<>();
        // A parse failure completes normally with the parser's errors. A permission failure
        // completes exceptionally. Any other exception escapes to the caller instead of reaching
        // the future.
        try {
            final TopicViewModel newView = parseView(name, specification);
            putLocal(newView);
            cf.complete(createResult(newView));
        }
        catch (ParserException ex) {
            cf.complete(parseErrorResult(ex));
        }
        catch (AccessDeniedException ex) {
            cf.completeExceptionally(ex);
        }
        return cf;
    }

    /**
     * An empty error list marks success.
     */
    static CreateTopicViewResult createResult(TopicViewModel view) {
        return new CreateTopicViewResult(
            new TopicViewImpl(
                view.getName(),
                view.getSpecification(),
                view.getAuthenticatedPrincipal().getAssignedRoles()),
            Collections.emptyList());
    }

    static CreateTopicViewResult parseErrorResult(ParserException ex) {
        // A null view marks failure.
        return new CreateTopicViewResult(null, ex.getErrors());
    }

    @Override
    public final List<TopicViewModel> getTopicViews() {
        return store.getViews();
    }

    @Override
    public final TopicViewModel getTopicView(String name) {
        return store.getView(name);
    }

    @Override
    public CompletableFuture<Void> removeTopicView(SessionDescription session, String name) {
        // Removal happens before returning, so the future is already complete when the caller gets
        // it.
        removeLocal(name);

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Synchronized with putLocal and removeLocal, so re-evaluation never runs between a store
     * change and its listener callback.
     */
    @Override
    public final synchronized boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue) {
        return listener.tryReevaluateTopicAgainstTopicView(topic, viewName, oldValue);
    }

    @Override
    public final synchronized boolean tryReevaluateTopicViewForAdds(String viewName) {
        return listener.tryReevaluateTopicViewForAdds(viewName);
    }

    /**
     * Attempts to parse a view with the given name and specification and checks the permissions assigned to the
     * selected topics.
     *
     * @param name the name of the view.
     * @param specification the specification for the view.
     * @return the parsed view.
     * @throws ParserException if the specification could not be parsed.
     * @throws AccessDeniedException if the calling user doesn't have the necessary permissions associated with the
     * topics in the view result set specification.
     */
    public final TopicViewModel parseView(String name, String specification) throws ParserException,
            AccessDeniedException {

        // The view is parsed first because the selector whose paths need SELECT_TOPIC only exists
        // once parsed.
        final TopicViewModel view = parser.parse(name, specification);
        checkCreateViewPermissions(view);

        return view;
    }

    /**
     * Checks that a user is authorized to create the given view.
     * @param view The view
     */
    public static void checkCreateViewPermissions(TopicViewModel view) {
        checkGlobalPermissions();
        // SELECT_TOPIC is needed for every path prefix of the source selector. Failing any one
        // rejects the whole view.
        view.getSourceSelector().forEachPathPrefix(TopicViewServicesImpl::checkSelectPermissions);
    }

    /**
     * Adds or replaces a topic view in the store.
     *
     * @param newView the topic view to add
     */
    public final synchronized void putLocal(TopicViewModel newView) {
        // putView returns null for a new name. Otherwise it returns the replaced view and a set of
        // strings that is passed to the listener.
        final Pair<TopicViewModel, Set<String>> result = store.putView(newView);
        if (result == null) {
            listener.onViewCreated(newView);
            // The listener is told before the view is persisted.
            fileStore.add(newView);
        }
        else {
            TopicViewModel oldView = result.getFirst();
            // Putting a view equal to the stored one changes nothing: there is no listener call
            // and no file write.
            if (!oldView.equals(newView)) {
                listener.onViewReplaced(oldView, newView, result.getSecond());
                fileStore.add(newView);
            }
        }
    }

    @Override
    public final void replaceLocal(TopicViewModel newView) {
        // This goes through the same store, listener and file steps as createTopicView, but
        // without parsing or permission checks.
        putLocal(newView);
    }

    /**
     * Removes a topic view from the store and delete persisted form.
     * @param name the name of the view to remove
     */
    @Override
    public final synchronized void removeLocal(String name) {
        final Pair<TopicViewModel, Set<String>> result = store.removeView(name);
        // An unknown name is a no-op, with no listener call and no file removal.
        if (result != null) {
            listener.onViewRemoved(result.getFirst(), result.getSecond());
            fileStore.remove(name);
        }
    }

    /**
     * Topic view store.
     * @return the topic view store
     */
    protected final TopicViewStore getStore() {
        return store;
    }

    /**
     * Listener to apply topic-view related changes on startup, replication, removal and creation of topic views.
     * @return the listener
     */
    protected final TopicViewsListener getListener() {
        return listener;
    }

    /**
     * Topic view file store.
     * @return the topic view file store
     */
    protected final TopicViewFileStore getFileStore() {
        return fileStore;
    }

    /**
     * The annotation marks the topic path as the subject of the SELECT_TOPIC check.
     */
    private static void checkSelectPermissions(@PathPermissions(PathPermission.SELECT_TOPIC) String topic) {
        AccessControl.check(SELECT_TOPIC_PERMISSIONS, topic);
    }

    private static final ImmutableEnumSet MODIFY_TOPIC_VIEWS_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_TOPIC_VIEWS);

    @GlobalPermissions(GlobalPermission.MODIFY_TOPIC_VIEWS)
    private static void checkGlobalPermissions() {
        AccessControl.check(MODIFY_TOPIC_VIEWS_PERMISSIONS);
    }
}
