/*
 * Keeps a node's path, its parent link and its children keyed by their paths, and walks the
 * subtree below it. Concurrent maps and a volatile parent let readers walk the tree while it
 * changes. The static helpers hold the child replacement and search logic that the tree root also
 * uses, so both kinds of parent behave alike.
 */
package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.TopicContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

/**
 * A node that only joins the paths of the nodes below it.
 */
@ThreadSafe
public class TopicNodeImpl implements TopicNode {

    private final String path;
    private final Map<String, TopicNode> children = new ConcurrentHashMap<>();
    private volatile TopicTreeNode parent;

    /**
     * @param path the path
     * @param context the topic context
     */
    public TopicNodeImpl(String path, TopicContext context) {
        this.path = path;
    }

    @Override
    public final String getPath() {
        return path;
    }

    @Override
    public final TopicTreeNode getParent() {
        return parent;
    }

    @Override
    public final void setParent(TopicTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public final void putChild(TopicNode child) {
        children.put(child.getPath(), child);
    }

    @Override
    public final void replaceChild(TopicNode oldChild, TopicNode newChild) {
        replaceChild(children, this, oldChild, newChild);
    }

    @Override
    public final void detachChild(TopicNode child) {
        // The two-argument remove drops the entry only while the path still maps to this very
        // child, so a node that has already replaced it at that path stays.
        children.remove(child.getPath(), child);
    }

    @Override
    public final boolean hasDescendant(Predicate<? super TopicNode> match, Predicate<? super TopicNode> skipSubtree) {
        return hasDescendant(children, match, skipSubtree);
    }

    @Override
    public final void forEachDescendant(Consumer<? super TopicNode> action) {
        // Pre-order: each child goes to the action before its own subtree, which is walked by the
        // child's own method.
        children.values().forEach(c -> {
            action.accept(c);
            c.forEachDescendant(action);
        });
    }

    @Override
    public boolean isPotentialSessionPath() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + "]";
    }

    static void replaceChild(Map<String, TopicNode> children, TopicTreeNode parent, TopicNode oldChild, TopicNode newChild) {
        // The atomic conditional replace fails when the path holds another node or none, and that
        // is reported instead of quietly adding newChild.
        if (!children.replace(oldChild.getPath(), oldChild, newChild)) {
            throw new IllegalStateException(oldChild + " is not a child of " + parent);
        }
        newChild.setParent(parent);
        // Only nodes whose parent is still oldChild, its direct children, are moved under
        // newChild; deeper nodes keep their own parents, so the whole subtree carries over.
        oldChild.forEachDescendant(n -> {
            if (n.getParent() == oldChild) {
                n.setParent(newChild);
                newChild.putChild(n);
            }
        });
    }

    static boolean hasDescendant(
        Map<String, TopicNode> children,
        Predicate<? super TopicNode> match,
        Predicate<? super TopicNode> skipSubtree) {
        for (TopicNode c : children.values()) {
            // skipSubtree is tested first, so a skipped node is neither matched nor searched
            // below, and the first match ends the search. With children a (skipped) and b, where
            // b's child c matches, a is passed over, b fails the match, and the recursion into b
            // finds c.
            if (!skipSubtree.test(c) && (match.test(c) || c.hasDescendant(match, skipSubtree))) {
                return true;
            }
        }
        return false;
    }
}
