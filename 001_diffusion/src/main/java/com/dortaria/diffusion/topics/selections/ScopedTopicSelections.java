package com.dortaria.diffusion.topics.selections;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/** The topic selections of a session, by scope, in the order they were made. */
@Immutable
public final class ScopedTopicSelections {
    private final Map<String, List<InternalTopicSelection>> selections;

    /** Constructor. */
    public ScopedTopicSelections(Map<String, List<InternalTopicSelection>> selections) {
        this.selections = selections;
    }

    /** @return the selections of each scope */
    public Map<String, List<InternalTopicSelection>> getSelections() {
        return selections;
    }
}
