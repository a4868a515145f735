package com.dortaria.diffusion.topics.views;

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
}
