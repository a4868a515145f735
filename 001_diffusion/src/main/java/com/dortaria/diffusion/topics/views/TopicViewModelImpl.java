/*
 * Holds a parsed topic view and maps a source topic path to its reference topic path. The template
 * is a list whose strings are copied as they stand and whose integers each insert the source path
 * from that part on. targetPath joins these and canonicalises the result. Equality covers the
 * name, the specification and the principal's name and roles.
 */
package com.dortaria.diffusion.topics.views;

import static com.dortaria.diffusion.topics.tree.TopicPathUtilities.canonicalisePath;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A parsed topic view: a source selector and a path template, where each {@code <path(n)>} stands
 * for the source path from its part n (counting from 0) on.
 */
@Immutable
public final class TopicViewModelImpl implements TopicViewModel {

    private final String name;
    private final String specification;
    private final AuthenticatedPrincipal principal;
    private final InternalTopicSelector selector;
    private final List<Object> template;
    private final long delayBy;
    private final String serverName;

    /**
     * @param template literal strings, and integers standing for the source path from that part on
     */
    TopicViewModelImpl(String name, String specification, AuthenticatedPrincipal principal,
        InternalTopicSelector selector, List<Object> template, long delayBy, String serverName) {
        this.name = name;
        this.specification = specification;
        this.principal = principal;
        this.selector = selector;
        // List.copyOf keeps a fixed snapshot of the template and throws on a null element.
        this.template = List.copyOf(template);
        this.delayBy = delayBy;
        this.serverName = serverName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public AuthenticatedPrincipal getAuthenticatedPrincipal() {
        return principal;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public InternalTopicSelector getSourceSelector() {
        return selector;
    }

    @Override
    public long getDelayBy() {
        return delayBy;
    }

    /** @return the reference topic path, or null if the template gives no valid path */
    @Override
    public String targetPath(String sourcePath) {
        // split drops trailing empty parts but keeps a leading one, so "/a/b" gives ["", "a", "b"]
        // and part 1 is "a".
        final String[] parts = sourcePath.split("/");
        final StringBuilder path = new StringBuilder();
        for (Object t : template) {
            if (t instanceof Integer) {
                final int from = (Integer) t;
                // An index past the last part adds nothing. Example: template ["views/", 1, ""]
                // with source "a/b/c" takes parts 1 and 2, giving "views/b/c".
                path.append(from < parts.length ? String.join("/", List.of(parts).subList(from, parts.length)) : "");
            }
            else {
                path.append(t);
            }
        }
        final String result = canonicalisePath(path.toString());
        // A template that canonicalises to the empty string yields null rather than an empty path.
        return result.isEmpty() ? null : result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicViewModelImpl)) {
            return false;
        }
        final TopicViewModelImpl other = (TopicViewModelImpl) o;
        // The selector, template, delay and server name are not compared.
        return name.equals(other.name) && specification.equals(other.specification) &&
            principal.getPrincipal().equals(other.principal.getPrincipal()) &&
            principal.getAssignedRoles().equals(other.principal.getAssignedRoles());
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals compares, so equal models hash alike.
        return Objects.hash(name, specification);
    }

    @Override
    public String toString() {
        return name;
    }
}
