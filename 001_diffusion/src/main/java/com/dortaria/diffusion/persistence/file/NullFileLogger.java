package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;

import net.jcip.annotations.Immutable;

/**
 * The file logger of a server without persistence: it logs nothing.
 */
@Immutable
public final class NullFileLogger implements FileLogger {

    @Override
    public void logTopic(Topic topic, IBytes value) {
        // nothing to log
    }

    @Override
    public void logRemoval(String path) {
        // nothing to log
    }
}
