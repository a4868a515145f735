package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/** A selector a session selected or deselected. */
@Immutable
public final class InternalTopicSelection {
    private final InternalTopicSelector selector;
    private final TopicSelection.Type selectionType;

    /** Constructor. */
    public InternalTopicSelection(InternalTopicSelector selector, TopicSelection.Type selectionType) {
        this.selector = selector;
        this.selectionType = selectionType;
    }

    /** @return the selector */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    /** @return the type of the selection */
    public TopicSelection.Type getSelectionType() {
        return selectionType;
    }
}
