package com.dortaria.diffusion.topics;

import java.util.stream.Stream;

/**
 * The root of the topic tree, with indexes of its nodes by path and of its topics by id.
 */
public interface TopicTree extends TopicTreeNode {

    /** @return the topic at the path, or null */
    Topic findTopic(String path);

    /** @return the node at the path, or null */
    TopicNode findDescendant(String path);

    /** @return the topic with the id, or null */
    Topic getTopicById(int topicId);

    /** Indexes a topic by id. */
    void addTopicToIdIndex(Topic topic);

    /** Removes a topic from the id index. */
    void removeTopicFromIdIndex(Topic topic);

    /** Indexes a node by path. */
    void addTopicNodeToIndex(TopicNode node);

    /** Removes a node from the path index. */
    void removeTopicNodeFromIndex(TopicNode node);

    /** @return the indexed nodes of the class */
    <T> Stream<T> streamOf(Class<T> type);
}
