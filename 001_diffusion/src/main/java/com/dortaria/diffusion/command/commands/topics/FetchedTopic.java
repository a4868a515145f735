package com.dortaria.diffusion.command.commands.topics;

import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A topic that a fetch found: its path, value and size information.
 */
@Immutable
public final class FetchedTopic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final IBytes value;
    private final FetchTopicSizeInfo sizeInfo;

    /** Constructor. */
    public FetchedTopic(String path, IBytes value, FetchTopicSizeInfo sizeInfo) {
        this.path = path;
        this.value = value;
        this.sizeInfo = sizeInfo;
    }

    /** @return the topic path */
    public String getPath() {
        return path;
    }

    /** @return the value, or null */
    public IBytes getValue() {
        return value;
    }

    /** @return the size information */
    public FetchTopicSizeInfo getSizeInfo() {
        return sizeInfo;
    }
}
