package com.dortaria.diffusion.topics.views;

/**
 * The context of an update to a reference topic.
 */
public interface TopicViewEvaluationContextUpdate {
}
