package com.dortaria.diffusion.topics;

import java.util.function.Predicate;

/**
 * A node of the topic tree that may have children: the tree itself or a node at a path.
 * Changes are made by the holder of the topic manager's lock; reads may run concurrently.
 */
public interface TopicTreeNode {

    /** @return the parent node, or null for the root or a detached node */
    TopicTreeNode getParent();

    /** Adds or replaces the child at the child's path. */
    void putChild(TopicNode child);

    /** Replaces a child with a node at the same path and makes this its parent. */
    void replaceChild(TopicNode oldChild, TopicNode newChild);

    /** Removes a child. */
    void detachChild(TopicNode child);

    /**
     * @param match the test
     * @param skipSubtree nodes for which this holds are not visited, nor their descendants
     * @return whether any descendant that is visited matches
     */
    boolean hasDescendant(Predicate<? super TopicNode> match, Predicate<? super TopicNode> skipSubtree);
}
