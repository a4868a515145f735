package com.dortaria.diffusion.command.commands.fetch;

import net.jcip.annotations.Immutable;

/**
 * The size of a topic holding one value.
 */
@Immutable
public final class SimpleTopicSizeInfo extends FetchTopicSizeInfo {

    /**
     * @param valueSize the bytes of the value
     */
    public SimpleTopicSizeInfo(int valueSize) {
        super(valueSize, 1, valueSize);
    }
}
