package com.dortaria.diffusion.topics.selectors;

import java.util.function.Consumer;

import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.TopicTree;

/** A parsed topic selector; selectors are equal when their expressions are. */
public interface InternalTopicSelector {
    /** @return the expression the selector was parsed from */
    String getExpression();

    /** @return whether the selector selects the topic path */
    boolean selects(String path);

    /** Gives each fixed path prefix under which the selector can select a topic ("" is the root). */
    void forEachPathPrefix(Consumer<String> consumer);

    /**
     * Passes each node of the class whose path the selector selects to the action, in no order.
     */
    default <T> void selectFromUnordered(
        TopicTree tree, Class<T> type, Consumer<? super T> action) {
        tree.streamOf(type)
            .filter(t -> selects(((PathBinding) t).getPath()))
            .forEach(action);
    }
}
