package com.dortaria.diffusion.servers;

/**
 * Manages the topic views that take values from the topics of remote servers.
 */
public interface RemoteTopicViewManagement {
}
