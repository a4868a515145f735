package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.persistence.PersistenceCompacterFactory;
import com.dortaria.diffusion.replication.partitions.ClaimPartition.BackupClaimPartition;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandler;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

/**
 * Hazelcast serializers of the claim entry processors. They write the member and the generation;
 * the processors read are given the local compacter factory and failure handler.
 */
public final class ClaimPartitionSerializers {

    private final PersistenceCompacterFactory theCompacterFactory;
    private final CompactionFailureHandler theFailureHandler;

    /**
     * @param compacterFactory the local compacter factory
     * @param failureHandler the local compaction failure handler
     */
    public ClaimPartitionSerializers(PersistenceCompacterFactory compacterFactory, CompactionFailureHandler failureHandler) {
        theCompacterFactory = compacterFactory;
        theFailureHandler = failureHandler;
    }

    /** @return the serializer of {@link ClaimPartition}, type id 2 */
    public StreamSerializer<ClaimPartition> claim() {
        return new StreamSerializer<>() {
            @Override
            public void write(ObjectDataOutput out, ClaimPartition claim) throws IOException {
                out.writeString(claim.getMemberUUID());
                out.writeInt(claim.getLastKnownGeneration());
            }

            @Override
            public ClaimPartition read(ObjectDataInput in) throws IOException {
                return new ClaimPartition(in.readString(), theCompacterFactory, theFailureHandler, in.readInt());
            }

            @Override
            public int getTypeId() {
                return 2;
            }
        };
    }

    /** @return the serializer of {@link BackupClaimPartition}, type id 3 */
    public StreamSerializer<BackupClaimPartition> backup() {
        return new StreamSerializer<>() {
            @Override
            public void write(ObjectDataOutput out, BackupClaimPartition claim) throws IOException {
                out.writeInt(claim.getLastKnownGeneration());
            }

            @Override
            public BackupClaimPartition read(ObjectDataInput in) throws IOException {
                return new BackupClaimPartition(theCompacterFactory, theFailureHandler, in.readInt());
            }

            @Override
            public int getTypeId() {
                return 3;
            }
        };
    }
}
