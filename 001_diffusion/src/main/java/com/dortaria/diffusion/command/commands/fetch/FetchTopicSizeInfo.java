package com.dortaria.diffusion.command.commands.fetch;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The size of a topic's value that a fetch reports.
 */
@Immutable
public class FetchTopicSizeInfo implements Serializable {

    /** For a topic with no value. */
    public static final FetchTopicSizeInfo NO_TOPIC_SIZE_INFO = new FetchTopicSizeInfo(0, 0, 0);

    private final int valueSize;
    private final int valueCount;
    private final long totalSize;

    /**
     * @param valueSize the bytes of the (latest) value
     * @param valueCount the number of values held
     * @param totalSize the bytes of all values held
     */
    protected FetchTopicSizeInfo(int valueSize, int valueCount, long totalSize) {
        this.valueSize = valueSize;
        this.valueCount = valueCount;
        this.totalSize = totalSize;
    }

    /** @return the bytes of the (latest) value */
    public final int getValueSize() {
        return valueSize;
    }

    /** @return the number of values held */
    public final int getValueCount() {
        return valueCount;
    }

    /** @return the bytes of all values held */
    public final long getTotalSize() {
        return totalSize;
    }
}
