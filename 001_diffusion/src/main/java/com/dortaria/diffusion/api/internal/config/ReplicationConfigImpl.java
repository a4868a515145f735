package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.EnabledConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.replication.hazelcast.HazelcastConfigurator;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * The replication configuration: by default nothing is replicated. The configuration properties
 * turn replication on ({@value #ENABLED}) and then each kind of it; as the container's
 * {@link HazelcastConfigurator} it also sets how the Hazelcast member finds its peers.
 */
@ThreadSafe
public final class ReplicationConfigImpl implements ReplicationConfig, HazelcastConfigurator {

    /** The property that turns replication on. */
    public static final String ENABLED = "diffusion.replication.enabled";
    /** The property that turns session replication on. */
    public static final String SESSIONS = "diffusion.replication.sessions.enabled";
    /** The property that turns topic replication on. */
    public static final String TOPICS = "diffusion.replication.topics.enabled";
    /** The property that turns configuration replication on. */
    public static final String CONFIGURATION = "diffusion.replication.configuration.enabled";
    /** The property that lists, comma separated, the only paths whose topics are replicated. */
    public static final String TOPICS_INCLUDED = "diffusion.replication.topics.included";
    /** The property that lists, comma separated, the paths whose topics are not replicated. */
    public static final String TOPICS_EXCLUDED = "diffusion.replication.topics.excluded";
    /** The property that turns Kubernetes discovery on. */
    public static final String KUBERNETES = "diffusion.replication.kubernetes.enabled";
    /**
     * The property that lists, comma separated, the addresses of the members to join over TCP-IP;
     * empty for a member that joins none. Without it the member joins by multicast.
     */
    public static final String MEMBERS = "diffusion.replication.members";

    private static final EnabledConfig DISABLED = new EnabledConfig(false);

    private volatile EnabledConfig sessionReplication = DISABLED;
    private volatile EnabledConfig configurationReplication = DISABLED;
    private volatile TopicReplicationConfig topicReplication = new TopicReplicationConfig(false, Set.of(), Set.of());
    private volatile boolean kubernetes;
    private volatile List<String> members;

    /**
     * Applies the replication properties; what they do not set keeps its default.
     *
     * @param properties the configuration properties
     */
    public void configure(Properties properties) {
        final boolean enabled = isSet(properties, ENABLED);
        sessionReplication = new EnabledConfig(enabled && isSet(properties, SESSIONS));
        configurationReplication = new EnabledConfig(enabled && isSet(properties, CONFIGURATION));
        topicReplication = new TopicReplicationConfig(enabled && isSet(properties, TOPICS),
            list(properties, TOPICS_INCLUDED), list(properties, TOPICS_EXCLUDED));
        kubernetes = isSet(properties, KUBERNETES);
        final String memberList = properties.getProperty(MEMBERS);
        members = memberList == null ? null : List.copyOf(PropertyUtils.stringToSet(memberList));
    }

    private static boolean isSet(Properties properties, String name) {
        return Boolean.parseBoolean(properties.getProperty(name, "false").trim());
    }

    private static Set<String> list(Properties properties, String name) {
        return PropertyUtils.stringToSet(properties.getProperty(name));
    }

    @Override
    public EnabledConfig getSessionReplication() {
        return sessionReplication;
    }

    @Override
    public EnabledConfig getConfigurationReplication() {
        return configurationReplication;
    }

    @Override
    public TopicReplicationConfig getTopicReplication() {
        return topicReplication;
    }

    @Override
    public String getProvider() {
        return "HAZELCAST";
    }

    @Override
    public boolean isKubernetesEnabled() {
        return kubernetes;
    }

    @Override
    public void configureNode(Config config) {
        final List<String> tcpMembers = members;
        if (tcpMembers != null) {
            final JoinConfig join = config.getNetworkConfig().getJoin();
            join.getMulticastConfig().setEnabled(false);
            join.getAutoDetectionConfig().setEnabled(false);
            join.getTcpIpConfig().setEnabled(true).setMembers(tcpMembers);
        }
    }
}
