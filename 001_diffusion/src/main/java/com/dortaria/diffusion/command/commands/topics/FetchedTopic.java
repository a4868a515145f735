package com.dortaria.diffusion.command.commands.topics;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A topic that a fetch found: its path, value, size information, type and properties.
 */
@Immutable
public final class FetchedTopic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final IBytes value;
    private final FetchTopicSizeInfo sizeInfo;
    private final TopicType type;
    private final Map<String, String> properties;

    /** Constructor. */
    public FetchedTopic(String path, IBytes value, FetchTopicSizeInfo sizeInfo, TopicType type,
        Map<String, String> properties) {
        this.path = path;
        this.value = value;
        this.sizeInfo = sizeInfo;
        this.type = type;
        this.properties = properties;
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

    /** @return the topic type */
    public TopicType getType() {
        return type;
    }

    /** @return the topic properties */
    public Map<String, String> getProperties() {
        return properties;
    }
}
