package com.dortaria.diffusion.topics;

import java.util.function.Consumer;

/**
 * A node at a path of the topic tree: a topic, or a node that only joins paths.
 */
public interface TopicNode extends TopicTreeNode, PathBinding {

    /** Sets the parent; null detaches the node. */
    void setParent(TopicTreeNode parent);

    /** Applies the action to every descendant, parents before children. */
    void forEachDescendant(Consumer<? super TopicNode> action);

    /** @return whether the path may be a session tree path */
    boolean isPotentialSessionPath();
}
