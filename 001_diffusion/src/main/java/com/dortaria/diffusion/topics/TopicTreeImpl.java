/*
 * Acts as the root of the topic tree, holding its top-level children and two lookup indexes, one
 * of nodes by path and one of topics by id. Callers keep the indexes in step themselves, since
 * putChild and detachChild change only the children map.
 */
package com.dortaria.diffusion.topics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * The topic tree.
 */
@ThreadSafe
public final class TopicTreeImpl implements TopicTree {

    private final Map<String, TopicNode> children = new ConcurrentHashMap<>();
    private final Map<String, TopicNode> byPath = new ConcurrentHashMap<>();
    private final Map<Integer, Topic> byId = new ConcurrentHashMap<>();

    @Override
    public TopicTreeNode getParent() {
        // The root has no parent, which ends any walk up the parent links.
        return null;
    }

    @Override
    public void putChild(TopicNode child) {
        children.put(child.getPath(), child);
    }

    @Override
    public void replaceChild(TopicNode oldChild, TopicNode newChild) {
        TopicNodeImpl.replaceChild(children, this, oldChild, newChild);
    }

    @Override
    public void detachChild(TopicNode child) {
        children.remove(child.getPath(), child);
    }

    @Override
    public boolean hasDescendant(Predicate<? super TopicNode> match, Predicate<? super TopicNode> skipSubtree) {
        return TopicNodeImpl.hasDescendant(children, match, skipSubtree);
    }

    @Override
    public Topic findTopic(String path) {
        final TopicNode node = byPath.get(path);
        // A path held by a node that only joins paths gives null here, though findDescendant
        // returns that node.
        return node instanceof Topic ? (Topic) node : null;
    }

    @Override
    public TopicNode findDescendant(String path) {
        return byPath.get(path);
    }

    @Override
    public Topic getTopicById(int topicId) {
        return byId.get(topicId);
    }

    @Override
    public void addTopicToIdIndex(Topic topic) {
        byId.put(topic.getTopicId(), topic);
    }

    @Override
    public void removeTopicFromIdIndex(Topic topic) {
        // Removal happens only while the id still maps to this topic, so a stale topic does not
        // evict a newer one indexed under the same id; adding, by contrast, overwrites.
        byId.remove(topic.getTopicId(), topic);
    }

    @Override
    public void addTopicNodeToIndex(TopicNode node) {
        byPath.put(node.getPath(), node);
    }

    @Override
    public void removeTopicNodeFromIndex(TopicNode node) {
        byPath.remove(node.getPath(), node);
    }

    @Override
    public <T> Stream<T> streamOf(Class<T> type) {
        // Only nodes in the path index are streamed; streamOf(Topic.class) gives the indexed
        // topics and leaves out nodes that only join paths.
        return byPath.values().stream().filter(type::isInstance).map(type::cast);
    }
}
