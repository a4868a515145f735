package com.dortaria.diffusion.clients.missingtopics;

/** Creates the notifiers that tell missing-topic handlers of selections that match no topic. */
public interface MissingTopicNotifierFactory {
}
