package com.dortaria.diffusion.topics.selectors;

/** Parses topic selector expressions. */
public interface ServerTopicSelectorParser {
    /**
     * @return the selector
     * @throws IllegalArgumentException if the expression is not a selector
     */
    InternalTopicSelector parse(String expression);
}
