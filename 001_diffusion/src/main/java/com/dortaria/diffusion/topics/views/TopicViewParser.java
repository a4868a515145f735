package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * Parses topic view specifications.
 */
public interface TopicViewParser {

    /**
     * @return the view, acting as the current principal
     * @throws ParserException if the specification is wrong
     */
    TopicViewModel parse(String name, String specification) throws ParserException;
}
