package com.dortaria.diffusion.replication.streams.inbound;

import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * With configuration replication on, sends the configuration changes of this server's services (a
 * value put under a key, or its removal) to the other members, and passes those that they send to
 * the service of the same name here, which applies them without replicating them again.
 */
@ThreadSafe
public final class SendSerialisedObjectService implements MessageListener<SendSerialisedObjectService.Change> {
    /** The Hazelcast topic that carries configuration changes. */
    public static final String CONFIGURATION_TOPIC = "df.hz.configuration";

    private final ITopic<Change> theStream;
    private final String theMember;
    private final boolean isEnabled;
    private final Map<String, BiConsumer<String, Serializable>> theServices = new ConcurrentHashMap<>();

    /**
     * @param hazelcast the local member
     * @param config whether configuration is replicated
     */
    public SendSerialisedObjectService(HazelcastInstance hazelcast, ReplicationConfig config) {
        theStream = hazelcast.getTopic(CONFIGURATION_TOPIC);
        theMember = hazelcast.getCluster().getLocalMember().getUuid().toString();
        isEnabled = config.getConfigurationReplication().isEnabled();
        if (isEnabled) {
            theStream.addMessageListener(this);
        }
    }

    /**
     * @param service the name of the service
     * @param applier applies a change that another member sends: the key, and its value or null for its removal
     */
    public void register(String service, BiConsumer<String, Serializable> applier) {
        theServices.put(service, applier);
    }

    /** Sends a change of the service to the other members, if configuration is replicated. */
    public void send(String service, String key, Serializable value) {
        if (isEnabled) {
            theStream.publish(new Change(theMember, service, key, value));
        }
    }

    @Override
    public void onMessage(Message<Change> message) {
        final Change change = message.getMessageObject();
        final BiConsumer<String, Serializable> applier = theServices.get(change.service());
        if (!theMember.equals(change.member()) && applier != null) {
            applier.accept(change.key(), change.value());
        }
    }

    /**
     * A configuration change.
     *
     * @param member the UUID of the member that made it
     * @param service the service changed
     * @param key the key of the value
     * @param value the value, or null if removed
     */
    public record Change(String member, String service, String key, Serializable value) implements Serializable {
    }
}
