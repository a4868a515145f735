package com.dortaria.diffusion.command.commands.control.topics;

import java.io.Serializable;

/**
 * Tells a topic handler that a session selected topics under its path that do not exist.
 *
 * @param sessionId the selecting session
 * @param selector the selector expression
 */
public record MissingTopicNotification(String sessionId, String selector) implements Serializable {
}
