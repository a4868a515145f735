package com.dortaria.diffusion.topics.tree;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Topic path spelling.
 */
public final class TopicPathUtilities {

    private TopicPathUtilities() {
    }

    /**
     * @return the path without empty parts: "/a//b/" gives "a/b"
     */
    public static String canonicalisePath(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.joining("/"));
    }

    /**
     * @return whether the canonical path names a topic: it is not empty
     */
    public static boolean isValidPath(String path) {
        return !path.isEmpty();
    }
}
