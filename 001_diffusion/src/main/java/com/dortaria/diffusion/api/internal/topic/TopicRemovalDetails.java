package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;

import net.jcip.annotations.Immutable;

/**
 * The removal policy of a topic, if it has one.
 */
@Immutable
public final class TopicRemovalDetails {

    private static final TopicRemovalMonitor NO_MONITOR = () -> { };

    private final TopicRemovalPolicy policy;

    /**
     * @param services the policy services, may be null
     * @param policy the policy, null for none
     * @param origin the remote server of the topic, may be null
     */
    public TopicRemovalDetails(TopicRemovalPolicyServices services, TopicRemovalPolicy policy, RemoteTopicOrigin origin) {
        this.policy = policy;
    }

    /**
     * @return a monitor for a new topic, never null
     */
    public TopicRemovalMonitor createMonitor() {
        return policy == null ? NO_MONITOR : policy.createMonitor();
    }

    /**
     * Has the manager watch the topic, which was created with a monitor from this.
     */
    public void addToRemovalManager(TopicRemovalManager manager, BasicTopic topic) {
        if (policy != null) {
            manager.addTopic(topic.getTopicId(), (TopicRemovalPolicy.Monitor) topic.getTopicRemovalMonitor());
        }
    }
}
