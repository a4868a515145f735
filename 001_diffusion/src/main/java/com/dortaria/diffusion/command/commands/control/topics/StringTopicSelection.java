package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.Serializable;

/** A topic selection as its selector expression and type. */
public final class StringTopicSelection implements Serializable {
    private final String selector;
    private final TopicSelection.Type type;

    /** Constructor. */
    public StringTopicSelection(InternalTopicSelector selector, TopicSelection.Type type) {
        this.selector = selector.getExpression();
        this.type = type;
    }

    /** @return the selector expression */
    public String getSelector() {
        return selector;
    }

    /** @return the selection type */
    public TopicSelection.Type getType() {
        return type;
    }
}
