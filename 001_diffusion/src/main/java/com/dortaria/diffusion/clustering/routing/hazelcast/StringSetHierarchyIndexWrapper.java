package com.dortaria.diffusion.clustering.routing.hazelcast;

import com.dortaria.diffusion.topics.collections.HierarchyIndex;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A map value: the sets of handler identifiers indexed by path.
 */
@Immutable
public final class StringSetHierarchyIndexWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HierarchyIndex<Set<String>> theIndex;

    /**
     * @param index the index, not to be changed afterwards
     */
    public StringSetHierarchyIndexWrapper(HierarchyIndex<Set<String>> index) {
        theIndex = index;
    }

    /** @return the index */
    public HierarchyIndex<Set<String>> getHierarchyIndex() {
        return theIndex;
    }
}
