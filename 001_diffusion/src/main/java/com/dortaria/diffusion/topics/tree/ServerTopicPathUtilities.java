package com.dortaria.diffusion.topics.tree;

/**
 * Topic path helpers.
 */
public final class ServerTopicPathUtilities {

    private ServerTopicPathUtilities() {
    }

    /**
     * @return whether {@code path} lies below {@code parent}; "a" is a parent of "a/b" but not of
     *         "ab" or "a"
     */
    public static boolean isParentOf(String parent, String path) {
        return path.length() > parent.length() && path.startsWith(parent) && path.charAt(parent.length()) == '/';
    }
}
