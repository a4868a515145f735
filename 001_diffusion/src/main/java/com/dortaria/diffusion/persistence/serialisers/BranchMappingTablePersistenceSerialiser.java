/*
 * Writes a branch mapping table as one string followed by a collection of string pairs, and reads
 * it back into a BranchMappingTableImpl. Each mapping goes through a StringPairSerialiser, whose
 * reader builds BranchMappingImpl instances from the session filter and the topic tree branch.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMapping;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees.BranchMappingTable;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Stored form of a branch mapping table: its session tree branch, then its mappings in order,
 * each a session filter and a topic tree branch.
 */
@Immutable
public final class BranchMappingTablePersistenceSerialiser extends AbstractSerialiser<BranchMappingTable> {
    /**
     * The trailing braces make an anonymous subclass, which is needed because StringPairSerialiser
     * is abstract. The session filter is written first, matching the argument order that
     * BranchMappingImpl's constructor receives.
     */
    private static final Serialiser<BranchMapping> MAPPING = new StringPairSerialiser<>(
        BranchMapping::getSessionFilter, BranchMapping::getTopicTreeBranch, BranchMappingImpl::new) { };

    @Override
    public void write(OutputStream out, BranchMappingTable value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSessionTreeBranch());
        // The mappings are written after the branch string, so the read must take the string first
        // and then the list.
        writeCollection(out, MAPPING, value.getBranchMappings());
    }

    @Override
    protected BranchMappingTable readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the branch string is read before the mapping
        // list, matching the write order.
        return new BranchMappingTableImpl(EncodedDataCodec.readString(in), readList(in, MAPPING));
    }
}
