package com.dortaria.diffusion.topics.selectors;

import java.util.function.Consumer;

/** A parsed topic selector; selectors are equal when their expressions are. */
public interface InternalTopicSelector {
    /** @return the expression the selector was parsed from */
    String getExpression();

    /** @return whether the selector selects the topic path */
    boolean selects(String path);

    /** Gives each fixed path prefix under which the selector can select a topic ("" is the root). */
    void forEachPathPrefix(Consumer<String> consumer);
}
