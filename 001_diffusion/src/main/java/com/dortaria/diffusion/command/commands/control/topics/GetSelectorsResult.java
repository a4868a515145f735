package com.dortaria.diffusion.command.commands.control.topics;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A session's topic selections by scope. */
public final class GetSelectorsResult implements Serializable {
    private final Map<String, List<StringTopicSelection>> selections;

    /** Constructor. */
    public GetSelectorsResult(Map<String, List<StringTopicSelection>> selections) {
        this.selections = selections;
    }

    /** @return the selections of each scope */
    public Map<String, List<StringTopicSelection>> getSelections() {
        return selections;
    }
}
