package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

/** The checks of the current principal that the topic command services share. */
final class TopicChecks {
    private static final ImmutableEnumSet<PathPermission> UPDATE_TOPIC =
        ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);
    private static final ImmutableEnumSet<PathPermission> SELECT_TOPIC =
        ImmutableEnumSet.of(PathPermission.SELECT_TOPIC);

    private TopicChecks() {
    }

    /** Checks UPDATE_TOPIC on the path unless the principal owns the topic; a null topic is owned by none. */
    static void checkUpdate(Topic topic, String path) {
        if (topic == null) {
            AccessControl.check(UPDATE_TOPIC, path);
        }
        else {
            AccessControl.check(UPDATE_TOPIC, topic, topic::isPrincipalAuthorised);
        }
    }

    /** Checks UPDATE_TOPIC on the topic of the id as {@link #checkUpdate}, if it has one. */
    static void checkUpdate(TopicTree topics, int topicId) {
        final Topic topic = topics.getTopicById(topicId);
        if (topic != null) {
            checkUpdate(topic, topic.getPath());
        }
    }

    /**
     * @return the selector, once SELECT_TOPIC is checked on each of its path prefixes
     * @throws ErrorReasonException with INVALID_DATA if the expression is not a selector
     */
    static InternalTopicSelector select(ServerTopicSelectorParser parser, String expression) {
        final InternalTopicSelector selector;
        try {
            selector = parser.parse(expression);
        }
        catch (IllegalArgumentException e) {
            throw new ErrorReasonException(ErrorReason.INVALID_DATA, e.getMessage());
        }
        AccessControl.check(SELECT_TOPIC, selector);
        return selector;
    }
}
