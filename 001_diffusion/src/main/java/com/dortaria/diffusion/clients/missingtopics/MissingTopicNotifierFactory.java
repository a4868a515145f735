package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/** Tells missing-topic handlers of selections that match no topic. */
public interface MissingTopicNotifierFactory {

    /** Notifies the handlers of the selector's paths if the session's new selection selects no topic. */
    void selected(InternalSessionId session, InternalTopicSelector selector);
}
