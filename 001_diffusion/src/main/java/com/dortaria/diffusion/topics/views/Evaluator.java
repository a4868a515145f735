package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Parts of topic view evaluation.
 */
public interface Evaluator {

    /** Adds the reference topics an evaluation found. */
    @FunctionalInterface
    interface EvaluateAdds {
        /** Carries out the adds. */
        void evaluate();
    }

    /** The context of an evaluation. */
    interface Context {
        /** @return the topic view */
        TopicViewModel getView();
    }

    /** Receives a reference topic that an evaluation no longer maps. */
    @FunctionalInterface
    interface ReferenceRemover {
        /** @param path the reference topic path */
        void remove(String path, Context context, ReferenceSource source);
    }

    /** Told of each update of a source topic. */
    @FunctionalInterface
    interface UpdateListener {
        /** The source took a new value, with the delta from the old one if there is one. */
        void onUpdate(ReferenceSource source, TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes delta,
            IBytes newValue);
    }
}
