/*
 * Stores branch mapping tables in two indexes. byPath holds one table per source session branch,
 * and byTarget maps each target topic branch to the set of tables that point at it. put replaces a
 * table under the object lock, updates both indexes and then calls SessionPathServices.
 * checkPutPermissions is a separate step that needs MODIFY_TOPIC on the source branch and
 * EXPOSE_BRANCH on both new and current targets. Lookups from a session path take tables from
 * byPath.reverseValues, keep the part of the path beyond a table's source branch, and append it to
 * a target branch. sessionPathsFor does the reverse, from a topic path to session paths.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link BranchMappingTree}.
 */
@ThreadSafe
public final class BranchMappingTreeImpl
    implements BranchMappingTree {

    /**
     * Permission sets built once and shared by every AccessControl.check call.
     */
    private static final ImmutableEnumSet<PathPermission> modifyTopicPermissions = ImmutableEnumSet.of(PathPermission.MODIFY_TOPIC);
    private static final ImmutableEnumSet<PathPermission> exposeBranchPermissions = ImmutableEnumSet.of(PathPermission.EXPOSE_BRANCH);

    private final HierarchyIndex<InternalBranchMappingTable>
        byPath = new HierarchyIndexBuilder<InternalBranchMappingTable>()
        .withParentLinks(true)
        .build();

    /**
     * Each set here is treated as read-only once stored; updates put a new copy in its place.
     */
    private final HierarchyIndex<Set<InternalBranchMappingTable>>
        byTarget = new HierarchyIndexBuilder<Set<InternalBranchMappingTable>>()
        .withParentLinks(true)
        .build();

    /**
     * Resolves the topic paths built from mappings into Topic objects.
     */
    private final TopicTree topicTree;

    /**
     * Constructor.
     *
     * @param topicTree underlying topic tree.
     */
    public BranchMappingTreeImpl(TopicTree topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public synchronized void checkPutPermissions(
        @PathPermissions(
            value = PathPermission.MODIFY_TOPIC,
            path = ".getSessionTreeBranch()") InternalBranchMappingTable internalBranchMappingTable) {

        // apply MODIFY_TOPIC path permission to source branch
        AccessControl.check(modifyTopicPermissions, internalBranchMappingTable.getSessionTreeBranch());
        // Every new target branch needs EXPOSE_BRANCH as well as MODIFY_TOPIC on the source.
        internalBranchMappingTable
            .getBranchMappings()
            .forEach(BranchMappingTreeImpl::checkExposeBranchPermission);

        // Targets of the table now stored are checked too, so replacing or clearing a table needs
        // EXPOSE_BRANCH on its old targets as well.
        final InternalBranchMappingTable
            previous = byPath.find(internalBranchMappingTable.getSessionTreeBranch());
        if (previous != null) {
            final List<InternalBranchMapping>
                previousBranchMappings = previous.getBranchMappings();
            previousBranchMappings.forEach(BranchMappingTreeImpl::checkExposeBranchPermission);
        }
    }

    @Override
    public synchronized void put(
        SessionPathServices sessionPathServices,
        InternalBranchMappingTable internalBranchMappingTable) {

        final String sourceBranch = internalBranchMappingTable.getSessionTreeBranch();
        final List<InternalBranchMapping>
            branchMappings = internalBranchMappingTable.getBranchMappings();

        // Within one compute, the old table is removed from each of its targets in byTarget. The
        // new table is then stored, or the key is dropped when the new mapping list is empty.
        byPath.compute(sourceBranch, previous -> {
            if (previous != null) {
                previous.getBranchMappings().forEach(
                    bm -> byTarget.compute(
                        bm.getTopicTreeBranch(),
                        e -> removeFrom(e, previous)));
            }
            return branchMappings.isEmpty()
                ? null
                : internalBranchMappingTable;
        });
        // Runs after the removal, so a target shared by the old and new tables ends up holding the
        // new table.
        branchMappings.forEach(
            bm -> byTarget.compute(
                bm.getTopicTreeBranch(),
                e -> setWith(e, internalBranchMappingTable)));

        // Called even for an empty mapping list, so a cleared source branch is passed on with no
        // mappings.
        sessionPathServices.updatePotentialSessionPaths(
            sourceBranch, branchMappings);
    }

    private static void checkExposeBranchPermission(
        @PathPermissions(
            value = PathPermission.EXPOSE_BRANCH,
            path = ".getTopicTreeBranch()") InternalBranchMapping branchMapping) {

        AccessControl.check(exposeBranchPermissions, branchMapping.getTopicTreeBranch());
    }

    private static Set<InternalBranchMappingTable> removeFrom(
        Set<InternalBranchMappingTable> existing,
        InternalBranchMappingTable value) {
        // Sets left empty are removed, so byTarget never holds an empty entry. A set is never
        // changed once in byTarget, as sessionPathsFor reads it without the lock: a copy replaces it.
        if (existing == null) {
            return null;
        }
        else {
            final Set<InternalBranchMappingTable> result = new HashSet<>(existing);
            result.remove(value);
            return result.isEmpty() ? null : result;
        }
    }

    /**
     * Always returns a new set, even when none existed. Adding a table that is already present
     * leaves the size unchanged.
     */
    private static Set<InternalBranchMappingTable> setWith(
        Set<InternalBranchMappingTable> existing,
        InternalBranchMappingTable value) {
        final Set<InternalBranchMappingTable>
            result = existing == null ? new HashSet<>() : new HashSet<>(existing);
        result.add(value);
        return result;
    }

    @Override
    public Set<String> sessionPathsFor(String topicPath) {
        return byTarget.reverseReduce(
            topicPath,
            Collections.emptySet(),
            (o, k, v) -> {
                // If k is "x/y" and topicPath is "x/y/z", the suffix is "/z", so a table with
                // source "a/b" gives "a/b/z".
                final String suffix = topicPath.substring(k.length());
                return v.stream()
                    .map(bmt -> bmt.getSessionTreeBranch() + suffix)
                    .collect(Collectors.toCollection(
                        () -> o.isEmpty() ? new HashSet<>() : o));
            });
    }

    @Override
    public boolean isPotentialSessionPathWithTargetTopic(String sessionPath) {
        return byPath
            .reverseValues(sessionPath)
            .flatMap(bmt -> {
                // For a table with source "a/b" and session path "a/b/c", the suffix is "/c".
                final String suffix = sessionPath.substring(
                    bmt.getSessionTreeBranch().length());
                // Looks only at the table's topic tree branches and tests no session properties,
                // unlike targetFor. Any existing target topic makes the result true.
                return bmt
                    .getTopicTreeBranches()
                    .stream()
                    .map(t -> t + suffix)
                    .map(topicTree::findTopic);
            })
            .anyMatch(Objects::nonNull);
    }

    @Override
    public boolean belongsToSourceBranch(String sessionPath) {
        // True only when byPath holds a table under this path.
        return byPath.find(sessionPath) != null;
    }

    private Topic targetFor(
        Stream<InternalBranchMappingTable> bmts,
        String sessionPath,
        SessionProperties properties) {

        // The first mapping whose filter matches the properties wins, in table order and then list
        // order. With source "a/b", target "x/y" and path "a/b/c", it looks up "x/y/c". If nothing
        // matches, the session path itself is looked up.
        return topicTree.findTopic(
            bmts
                .flatMap(bmt -> {
                    final String suffix = sessionPath.substring(
                        bmt.getSessionTreeBranch().length());
                    return bmt
                        .getBranchMappings()
                        .stream()
                        .filter(m -> m.test(properties))
                        .map(m -> m.getTopicTreeBranch() + suffix);
                })
                .findFirst()
                .orElse(sessionPath));
    }

    @Override
    public Topic targetFor(String sessionPath, ClientSession session) {
        return targetFor(
            byPath.reverseValues(sessionPath),
            sessionPath,
            session.getSessionProperties());
    }

    @Override
    public BranchMappingQuery.BranchMappingsForSessionPath forSessionPath(String sessionPath) {
        // The tables are collected once here, so the returned function keeps that snapshot and
        // does not see later puts.
        final List<InternalBranchMappingTable>
            mappings = byPath.reverseValues(sessionPath).collect(Collectors.toList());
        return session -> targetFor(
            mappings.stream(),
            sessionPath,
            session.getSessionProperties());
    }

    @Override
    public Stream<InternalBranchMappingTable> getAll() {
        // Tables under the empty path; getSessionTreeBranches in the services class uses this as
        // the full list of tables.
        return byPath.descendants("");
    }

    @Override
    public InternalBranchMappingTable get(String sessionTreeBranch) {
        return byPath.find(sessionTreeBranch);
    }
}
