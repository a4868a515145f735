/*
 * Registers Hazelcast stream serializers for partition logs, claim entry processors and backup
 * claim processors on the member's serialization configuration. Every serializer here is built
 * around this member's compacter factory and failure handler. As a result, objects that arrive
 * from other members are rebuilt with local collaborators, which are not sent over the wire.
 * configureNode has to run on the configuration before the member is created from it.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.persistence.serialisers.PersistenceRecordSerialiser;
import com.dortaria.diffusion.replication.partitions.ClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartition.BackupClaimPartition;
import com.dortaria.diffusion.replication.partitions.ClaimPartitionSerializers;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.dortaria.diffusion.replication.topic.log.PartitionLog;
import com.dortaria.diffusion.replication.topic.log.PartitionLogSerialiser;
import com.dortaria.diffusion.replication.topic.log.PartitionLogStreamSerializer;
import com.hazelcast.config.Config;
import com.hazelcast.config.SerializationConfig;
import com.hazelcast.config.SerializerConfig;

/**
 * Gives the member the serializers of the partition logs and of the claim entry processors, which
 * rebuild them with the local compacter factory and failure handler.
 */
public final class SerialiserConfigurator implements HazelcastConfigurator {

    /**
     * The factory and handler are held from construction, so each call to configureNode gives the
     * new serializers the same local collaborators.
     */
    private final PersistenceCompacterFactory theCompacterFactory;
    private final CompactionFailureHandler theFailureHandler;

    /**
     * @param compacterFactory the local compacter factory
     * @param failureHandler the local compaction failure handler
     */
    public SerialiserConfigurator(PersistenceCompacterFactory compacterFactory, CompactionFailureHandler failureHandler) {
        theCompacterFactory = compacterFactory;
        theFailureHandler = failureHandler;
    }

    @Override
    public void configureNode(Config config) {
        // A single ClaimPartitionSerializers supplies both claim serializers (type ids 2 and 3),
        // so claims and their backups are read with the same factory and handler.
        final ClaimPartitionSerializers claims = new ClaimPartitionSerializers(theCompacterFactory, theFailureHandler);
        final SerializationConfig serialization = config.getSerializationConfig();
        // Each SerializerConfig maps a type class to a serializer. The partition log serializer
        // combines a record serialiser, the local factory and handler, and a serialised-object
        // serialiser.
        serialization.addSerializerConfig(new SerializerConfig().setTypeClass(PartitionLog.class).setImplementation(
            new PartitionLogStreamSerializer(new PartitionLogSerialiser(
                new PersistenceRecordSerialiser(), theCompacterFactory, theFailureHandler, new SerialisedObjectSerialiser()))));
        serialization.addSerializerConfig(new SerializerConfig().setTypeClass(ClaimPartition.class).setImplementation(claims.claim()));
        // The backup processor has its own registration because its serializer writes only the
        // generation, not the member.
        serialization.addSerializerConfig(
            new SerializerConfig().setTypeClass(BackupClaimPartition.class).setImplementation(claims.backup()));
    }
}
