package com.dortaria.diffusion.topics.views;

/**
 * A topic of a remote server that topic views take values from.
 */
public interface RemoteTopic extends ReferenceSource {

    /** @return the name of the remote server */
    String getServerName();
}
