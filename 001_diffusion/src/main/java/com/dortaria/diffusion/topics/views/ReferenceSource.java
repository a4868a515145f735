package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A topic, local or remote, that topic views take values from.
 */
public interface ReferenceSource extends BasicTopic {

    /** @return the object whose monitor guards the topic */
    Object lock();

    /** @return the retained value, or null */
    IBytes getRetainedBinaryValue();

    /**
     * Evaluates the view again after an update, passing each reference topic that must go to the
     * remover.
     *
     * @return the evaluation of the references to add
     */
    Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(String viewName, IBytes oldValue, Evaluator.ReferenceRemover remover);
}
