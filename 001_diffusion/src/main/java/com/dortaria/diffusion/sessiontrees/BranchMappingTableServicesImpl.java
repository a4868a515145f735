package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMapping;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.InvalidBranchMappingException;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link BranchMappingTableServices}.
 */
@ThreadSafe
public class BranchMappingTableServicesImpl
    implements BranchMappingTableServices,
        ReplaceableReplicableServices<BranchMappingTable> {

    private final BranchMappingTableFileStore theFileStore;
    private final BranchMappingTree theBranchMappingTree;
    private final SessionIndex theSessionIndex;
    private final SessionPathServices theSessionPathServices;
    private final Authorisation theAuthorisation;
    /**
     * Used both to enforce access when reading one table and to filter the branches listed for a
     * principal.
     */
    private static final ImmutableEnumSet<PathPermission> READ_TOPIC_PERMISSIONS =
        ImmutableEnumSet.of(PathPermission.READ_TOPIC);

    /**
     * Constructor.
     *
     * @param fileStore file store for branch mapping configuration
     * @param branchMappingTree {@link BranchMappingTree} for branch mapping
     * configuration
     * @param sessionIndex {@link SessionIndex} for property-based session
     * filters
     * @param sessionPathServices {@link SessionPathServices} for managing
     * corresponding session paths
     * @param authorisation Authorisation component to query whether principals
     * are allowed to see branches
     */
    public BranchMappingTableServicesImpl(
        BranchMappingTableFileStore fileStore,
        BranchMappingTree branchMappingTree,
        SessionIndex sessionIndex,
        SessionPathServices sessionPathServices,
        Authorisation authorisation) {

        theFileStore = fileStore;
        theBranchMappingTree = branchMappingTree;
        theSessionIndex = sessionIndex;
        theSessionPathServices = sessionPathServices;
        theAuthorisation = authorisation;
    }

    /**
     * Restored tables are converted but not permission-checked. A stored table that no longer
     * converts makes the conversion throw InvalidBranchMappingException.
     */
    @Override
    public final synchronized void start() {
        // restore from file store
        theFileStore.restore(bmt -> theBranchMappingTree.put(
            theSessionPathServices,
            convertToInternalTable(bmt)));
    }

    @Override
    public final void stop() {
        // Nothing to do
    }

    @Override
    public synchronized CompletableFuture<Void> putBranchMappingTable(
        SessionDescription session,
        BranchMappingTable branchMappingTable) {

        // Only InvalidBranchMappingException becomes an exceptional completion; any other
        // exception, such as one from a permission check, escapes this method.
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        try {
            // Validation runs before putLocal, so a rejected table leaves the tree and the file
            // store unchanged.
            putLocal(validateBranchMappingTable(branchMappingTable));
            cf.complete(null);
        }
        catch (InvalidBranchMappingException ex) {
            cf.completeExceptionally(ex);
        }
        return cf;
    }

    @Override
    public final BranchMappingTable getBranchMappingTable(
        @PathPermissions(PathPermission.READ_TOPIC) String sourceBranch) {

        AccessControl.check(READ_TOPIC_PERMISSIONS, sourceBranch);
        final InternalBranchMappingTable
            internalTable = theBranchMappingTree.get(TopicPathUtilities.canonicalisePath(sourceBranch));
        // Null when no table exists for the branch; tables with no mappings are dropped from the
        // tree rather than kept empty.
        return internalTable == null
            ? null
            : convertFromInternalTable(internalTable);
    }

    @Override
    public final List<String> getSessionTreeBranches(AuthenticatedPrincipal session) {
        // Only branches the principal may READ_TOPIC are listed, unlike the unfiltered overload.
        return theBranchMappingTree
            .getAll()
            .map(InternalBranchMappingTable::getSessionTreeBranch)
            .filter(t -> theAuthorisation.hasPathAccess(session, READ_TOPIC_PERMISSIONS, t))
            .collect(Collectors.toList());
    }

    /**
     * Validates a {@link BranchMappingTable}.
     *
     * @param branchMappingTable the table to validate
     * @return the internal representation of the table.
     */
    protected final InternalBranchMappingTable
    validateBranchMappingTable(BranchMappingTable branchMappingTable) {
        // Conversion comes first because the permission check works on the canonical source and
        // target branches.
        final InternalBranchMappingTable
            internalTable = convertToInternalTable(branchMappingTable);
        theBranchMappingTree.checkPutPermissions(internalTable);
        return internalTable;
    }

    /**
     * Puts a {@link InternalBranchMappingTable} into the local
     * {@link BranchMappingTree} and updates the file store.
     *
     * @param internalTable the table to put
     */
    protected final void putLocal(InternalBranchMappingTable internalTable) {
        theBranchMappingTree.put(theSessionPathServices, internalTable);
        // An empty table means removal: the tree drops it and its file store entry is removed
        // instead of an empty table being stored.
        if (internalTable.getBranchMappings().isEmpty()) {
            theFileStore.remove(internalTable.getSessionTreeBranch());
        }
        else {
            theFileStore.add(convertFromInternalTable(internalTable));
        }
    }

    @Override
    public final void replaceLocal(BranchMappingTable branchMappingTable) {
        // Replacement converts the table but skips checkPutPermissions.
        putLocal(convertToInternalTable(branchMappingTable));
    }

    @Override
    public final void removeLocal(String sessionTreeBranch) {
        // Removal is expressed as putting an empty table, which putLocal and the tree treat as
        // deletion.
        putLocal(
            new InternalBranchMappingTable(
                sessionTreeBranch, Collections.emptyList()));
    }

    /**
     * Get a snapshot of the entire session branches in the branch mapping
     * table.
     *
     * @return a snapshot for the entire session branches
     */
    protected final List<String> getSessionTreeBranches() {
        // Unfiltered: every source branch is returned regardless of permissions.
        return theBranchMappingTree
            .getAll()
            .map(InternalBranchMappingTable::getSessionTreeBranch)
            .collect(Collectors.toList());
    }

    /**
     * The {@link BranchMappingTableFileStore}.
     *
     * @return the file store
     */
    protected final BranchMappingTableFileStore getFileStore() {
        return theFileStore;
    }

    /**
     * @param branchMappingTable the table to convert
     * @return the internal representation
     * @throws InvalidBranchMappingException if a session filter or branch is
     * invalid
     */
    private InternalBranchMappingTable convertToInternalTable(
        BranchMappingTable branchMappingTable)
        throws InvalidBranchMappingException {

        final List<BranchMapping>
            suppliedMappings = branchMappingTable.getBranchMappings();
        final List<InternalBranchMapping>
            mappings = new ArrayList<>(suppliedMappings.size());
        // The index is kept so errors can name the failing mapping, for example "Branch mapping at
        // index 2 has an invalid session filter".
        for (int i = 0; i < suppliedMappings.size(); i++) {
            try {
                mappings.add(toBranchMapping(suppliedMappings.get(i)));
            }
            catch (ParserException e) {
                // Only the first parser error is reported.
                final ErrorReport
                    errorReport = e.getErrors().get(0);
                throw new InvalidBranchMappingException(
                    "Branch mapping at index " + i +
                        " has an invalid session filter: " + errorReport);
            }
            catch (InvalidBranchMappingException e) {
                // The path error's own message is replaced by this index-specific one, and the
                // original exception is not attached.
                throw new InvalidBranchMappingException(
                    "Branch mapping at index " + i +
                        " has an invalid target branch");
            }
        }

        // The source branch is validated after all mappings, so a table with both a bad mapping
        // and a bad source branch reports the mapping. This exception is not rewrapped.
        return new InternalBranchMappingTable(
            canonicaliseAndValidatePath(branchMappingTable.getSessionTreeBranch()),
            mappings);
    }

    /**
     * @param mapping the mapping to convert
     * @return the internal representation
     * @throws ParserException if the session filter cannot be parsed
     */
    private InternalBranchMapping toBranchMapping(BranchMapping mapping)
        throws ParserException {

        final String sessionFilter = mapping.getSessionFilter();
        // Arguments are evaluated left to right, so a bad target branch is reported before the
        // session filter is parsed.
        return new InternalBranchMapping(
            sessionFilter,
            canonicaliseAndValidatePath(mapping.getTopicTreeBranch()),
            theSessionIndex.parseQueryExcluding(sessionFilter, ClientType.REST));
    }

    /**
     * @param path the path to canonicalise
     * @return the canonical form of the path
     * @throws InvalidBranchMappingException if the canonical form of the
     * supplied path is not valid
     */
    private static String canonicaliseAndValidatePath(String path) {
        // Validity is judged on the canonical form, and the canonical form is what gets stored, so
        // equivalent spellings share one key.
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        if (!TopicPathUtilities.isValidPath(canonical)) {
            // When this is called for a target branch, the caller replaces this message with its
            // index-specific one.
            throw new InvalidBranchMappingException(
                "Branch mapping table has an invalid source branch");
        }
        return canonical;
    }

    /**
     * @param internalTable the table to convert
     * @return a {@link BranchMappingTable} representation of the
     * {@link InternalBranchMappingTable}
     */
    private static BranchMappingTable convertFromInternalTable(
        InternalBranchMappingTable internalTable) {

        // The mappings are collected into a new list, so the returned table does not share the
        // internal table's list.
        return new BranchMappingTableImpl(
            internalTable.getSessionTreeBranch(),
            internalTable
                .getBranchMappings()
                .stream()
                .collect(Collectors.toList()));
    }
}
