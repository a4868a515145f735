package com.dortaria.diffusion.server.security.persistence.model.security;

import static com.dortaria.diffusion.server.security.persistence.model.Script.atLeast;
import static com.dortaria.diffusion.server.security.persistence.model.Script.checkUnlocked;
import static com.dortaria.diffusion.topics.tree.TopicPathUtilities.canonicalisePath;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.persistence.model.Script;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Roles and the global and path permissions they grant. A role includes the permissions of the
 * roles it includes. At a path a role holds the permissions of its deepest path assignment at or
 * above the path, or else its default path permissions; an isolated path takes nothing from
 * above it, neither assignments nor defaults.
 */
@Immutable
public final class SecurityModel {

    /** The model with no roles. */
    public static final SecurityModel EMPTY = new SecurityModel(
        Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Set.of(), Set.of(), Set.of());

    private final Map<String, ImmutableEnumSet<GlobalPermission>> global;
    private final Map<String, ImmutableEnumSet<PathPermission>> defaultPath;
    private final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> paths;
    private final RoleHierarchy hierarchy;
    private final Map<String, String> locks;
    private final Set<String> anonymousRoles;
    private final Set<String> namedRoles;
    private final Set<String> isolatedPaths;

    private SecurityModel(Map<String, ImmutableEnumSet<GlobalPermission>> global,
        Map<String, ImmutableEnumSet<PathPermission>> defaultPath,
        Map<String, Map<String, ImmutableEnumSet<PathPermission>>> paths, Map<String, Set<String>> relations,
        Map<String, String> locks, Set<String> anonymousRoles, Set<String> namedRoles, Set<String> isolatedPaths) {
        this.global = Map.copyOf(global);
        this.defaultPath = Map.copyOf(defaultPath);
        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> p = new HashMap<>();
        paths.forEach((role, m) -> p.put(role, Map.copyOf(m)));
        this.paths = Map.copyOf(p);
        this.hierarchy = new RoleHierarchy(Map.copyOf(relations));
        this.locks = Map.copyOf(locks);
        this.anonymousRoles = Set.copyOf(anonymousRoles);
        this.namedRoles = Set.copyOf(namedRoles);
        this.isolatedPaths = Set.copyOf(isolatedPaths);
    }

    /**
     * Runs a script against a copy of this model. Its commands:
     * <ul>
     * <li>{@code global ROLE PERMISSION...}: sets the role's global permissions
     * <li>{@code default-path ROLE PERMISSION...}: sets its default path permissions
     * <li>{@code path ROLE PATH PERMISSION...} / {@code remove-path ROLE PATH}: assigns path permissions
     * <li>{@code include ROLE ROLE...}: sets the roles the role includes
     * <li>{@code lock ROLE PRINCIPAL}: only that principal may change the role from now on
     * <li>{@code anonymous-roles ROLE...} / {@code named-roles ROLE...}: the default roles of sessions
     * <li>{@code isolate PATH} / {@code deisolate PATH}
     * </ul>
     *
     * @param errors receives the errors
     * @return the changed model, or this one if there were errors
     */
    public SecurityModel apply(String script, List<ErrorReport> errors) {
        final Map<String, ImmutableEnumSet<GlobalPermission>> g = new HashMap<>(global);
        final Map<String, ImmutableEnumSet<PathPermission>> d = new HashMap<>(defaultPath);
        final Map<String, Map<String, ImmutableEnumSet<PathPermission>>> p = new HashMap<>();
        paths.forEach((role, m) -> p.put(role, new HashMap<>(m)));
        final Map<String, Set<String>> r = new HashMap<>(hierarchy.getRoleRelations());
        final Map<String, String> l = new HashMap<>(locks);
        final Set<String> anonymous = new HashSet<>(anonymousRoles);
        final Set<String> named = new HashSet<>(namedRoles);
        final Set<String> isolated = new HashSet<>(isolatedPaths);
        final Map<String, Script.Command> commands = Map.of(
            "global", w -> g.put(role(w, 1, l), Script.constants(GlobalPermission.class, w.subList(1, w.size()))),
            "default-path", w -> d.put(role(w, 1, l), Script.constants(PathPermission.class, w.subList(1, w.size()))),
            "path", w -> p.computeIfAbsent(role(w, 2, l), k -> new HashMap<>())
                .put(canonicalisePath(w.get(1)), Script.constants(PathPermission.class, w.subList(2, w.size()))),
            "remove-path", w -> p.getOrDefault(role(w, 2, l), new HashMap<>()).remove(canonicalisePath(w.get(1))),
            "include", w -> r.put(role(w, 1, l), Set.copyOf(w.subList(1, w.size()))),
            "lock", w -> l.put(role(w, 2, l), w.get(1)),
            "anonymous-roles", w -> replace(anonymous, w),
            "named-roles", w -> replace(named, w),
            "isolate", w -> isolated.add(path(w)),
            "deisolate", w -> isolated.remove(path(w)));
        final List<ErrorReport> found = Script.run(script, commands);
        errors.addAll(found);
        return found.isEmpty() ? new SecurityModel(g, d, p, r, l, anonymous, named, isolated) : this;
    }

    private static String role(List<String> words, int min, Map<String, String> locks) {
        atLeast(min, words, "a role name");
        checkUnlocked("Role", words.get(0), locks.get(words.get(0)));
        return words.get(0);
    }

    private static String path(List<String> words) {
        atLeast(1, words, "a path");
        return canonicalisePath(words.get(0));
    }

    private static void replace(Set<String> set, List<String> words) {
        set.clear();
        set.addAll(words);
    }

    /**
     * @return whether the roles, with those they include, grant every permission
     */
    public boolean hasGlobalAccess(Set<String> roles, Set<GlobalPermission> permissions) {
        final Set<GlobalPermission> held = new HashSet<>();
        hierarchy.closure(roles).forEach(role -> held.addAll(global.getOrDefault(role, ImmutableEnumSet.empty())));
        return held.containsAll(permissions);
    }

    /**
     * @return whether the roles, with those they include, grant every permission at the path
     */
    public boolean hasPathAccess(Set<String> roles, Set<PathPermission> permissions, String path) {
        final String canonical = canonicalisePath(path);
        String isolation = null;
        for (String i : isolatedPaths) {
            if (isAtOrAbove(i, canonical) && (isolation == null || i.length() > isolation.length())) {
                isolation = i;
            }
        }
        final Set<PathPermission> held = new HashSet<>();
        for (String role : hierarchy.closure(roles)) {
            String deepest = null;
            for (String assigned : paths.getOrDefault(role, Map.of()).keySet()) {
                if (isAtOrAbove(assigned, canonical) && (deepest == null || assigned.length() > deepest.length())) {
                    deepest = assigned;
                }
            }
            if (deepest != null && (isolation == null || isAtOrAbove(isolation, deepest))) {
                held.addAll(paths.get(role).get(deepest));
            }
            else if (isolation == null) {
                held.addAll(defaultPath.getOrDefault(role, ImmutableEnumSet.empty()));
            }
        }
        return held.containsAll(permissions);
    }

    private static boolean isAtOrAbove(String ancestor, String path) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    /** @return the global permissions by role */
    public Map<String, ImmutableEnumSet<GlobalPermission>> getGlobalAssignments() {
        return global;
    }

    /** @return the default path permissions by role */
    public Map<String, ImmutableEnumSet<PathPermission>> getDefaultPathAssignments() {
        return defaultPath;
    }

    /** @return the path permissions by role and path */
    public Map<String, Map<String, ImmutableEnumSet<PathPermission>>> getPathAssignments() {
        return paths;
    }

    /** @return the roles each role includes */
    public RoleHierarchy getRoleHierarchy() {
        return hierarchy;
    }

    /** @return the principal locking each locked role */
    public Map<String, String> getRolesToLockingPrincipals() {
        return locks;
    }

    /** @return the default roles of anonymous sessions */
    public Set<String> getDefaultAnonymousRoles() {
        return anonymousRoles;
    }

    /** @return the default roles of named sessions */
    public Set<String> getDefaultNamedRoles() {
        return namedRoles;
    }

    /** @return the isolated paths */
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }

    /** The roles each role includes. */
    @Immutable
    public static final class RoleHierarchy {

        private final Map<String, Set<String>> relations;

        RoleHierarchy(Map<String, Set<String>> relations) {
            this.relations = relations;
        }

        /** @return the roles each role includes directly */
        public Map<String, Set<String>> getRoleRelations() {
            return relations;
        }

        /** @return the roles with those they include */
        public Set<String> closure(Set<String> roles) {
            final Set<String> result = new HashSet<>();
            final Deque<String> todo = new ArrayDeque<>(roles);
            while (!todo.isEmpty()) {
                final String role = todo.pop();
                if (result.add(role)) {
                    todo.addAll(relations.getOrDefault(role, Set.of()));
                }
            }
            return result;
        }
    }
}
