package com.dortaria.diffusion.topics.views;

/**
 * A topic of a remote server that topic views take values from.
 */
public interface RemoteTopic extends ReferenceSource {

    /** @return the name of the remote server */
    String getServerName();

    /** @return the topic's path on the remote server */
    String getPath();

    /** @return whether the topic has gone */
    boolean isRemoved();

    /** Sets what is told of this topic's updates, for the topic views that take values from it. */
    void setTopicViewUpdateListener(Evaluator.UpdateListener listener);
}
