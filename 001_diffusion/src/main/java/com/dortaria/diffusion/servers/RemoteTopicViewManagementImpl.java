/*
 * Serves remote topic view requests through the remote server manager. subscribe passes on the
 * view's server name and source selector expression. Each lookup first finds the named server's
 * topic manager and then asks it for topics. An unknown server name gives null for single-topic
 * lookups and an empty list for getTopics.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.servers.RemoteServerTopicManagerFactoryImpl.RemoteServerTopicManager;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * The remote topic view management: the views' remote sources, held by the links of the remote server manager.
 */
@ThreadSafe
public final class RemoteTopicViewManagementImpl implements RemoteTopicViewManagement {
    private final RemoteServerManagerImpl manager;

    /** Constructor. */
    public RemoteTopicViewManagementImpl(RemoteServerManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void subscribe(TopicViewModel view) {
        manager.subscribe(view.getServerName(), view.getSourceSelector().getExpression());
    }

    @Override
    public List<RemoteTopic> getTopics(String serverName) {
        final List<RemoteTopic> topics = topics(serverName, RemoteServerTopicManager::getTopics);
        // A null from an unknown server or from the topic manager becomes an immutable empty list,
        // so callers can iterate without a null check.
        return topics == null ? List.of() : topics;
    }

    @Override
    public RemoteTopic getTopic(String serverName, String path) {
        return topics(serverName, t -> t.getTopic(path));
    }

    @Override
    public RemoteTopic getTopic(String serverName, int topicId) {
        return topics(serverName, t -> t.getTopic(topicId));
    }

    private <T> T topics(String serverName, Function<RemoteServerTopicManager, T> get) {
        final RemoteServerTopicManager topics = manager.getTopicManager(serverName);
        return topics == null ? null : get.apply(topics);
    }
}
