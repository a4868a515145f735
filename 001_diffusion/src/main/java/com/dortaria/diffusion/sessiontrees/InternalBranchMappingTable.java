package com.dortaria.diffusion.sessiontrees;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping table with parsed session filters and canonical paths.
 */
@Immutable
public final class InternalBranchMappingTable {

    private final String sessionTreeBranch;
    private final List<InternalBranchMapping> mappings;

    InternalBranchMappingTable(String sessionTreeBranch, List<InternalBranchMapping> mappings) {
        this.sessionTreeBranch = sessionTreeBranch;
        this.mappings = List.copyOf(mappings);
    }

    /** @return the session tree branch */
    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    /** @return the mappings in order */
    public List<InternalBranchMapping> getBranchMappings() {
        return mappings;
    }

    /** @return the target topic tree branches */
    public Collection<String> getTopicTreeBranches() {
        return mappings.stream().map(InternalBranchMapping::getTopicTreeBranch).collect(Collectors.toList());
    }
}
