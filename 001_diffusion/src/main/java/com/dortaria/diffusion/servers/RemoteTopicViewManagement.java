package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * Manages the topic views that take values from the topics of remote servers.
 */
public interface RemoteTopicViewManagement {

    /** Has the link to the view's remote server subscribe to the view's selector, now and whenever it connects. */
    void subscribe(TopicViewModel view);

    /** @return the topics that the link to the named server is subscribed to */
    List<RemoteTopic> getTopics(String serverName);

    /** @return the topic of the named server at the path, or null */
    RemoteTopic getTopic(String serverName, String path);

    /** @return the topic of the named server with the id, or null */
    RemoteTopic getTopic(String serverName, int topicId);
}
