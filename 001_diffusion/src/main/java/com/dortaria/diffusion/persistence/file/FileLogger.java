package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;

/**
 * Logs the topics to be recovered when the server next starts.
 */
public interface FileLogger {

    /**
     * Logs the topic with its specification and value.
     *
     * @param topic the topic
     * @param value its value, or null if it has none
     */
    void logTopic(Topic topic, IBytes value);

    /** Logs the removal of the topic at the path. */
    void logRemoval(String path);
}
