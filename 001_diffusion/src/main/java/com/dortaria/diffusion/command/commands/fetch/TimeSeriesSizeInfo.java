package com.dortaria.diffusion.command.commands.fetch;

import net.jcip.annotations.Immutable;

/**
 * The size of a time series topic.
 */
@Immutable
public final class TimeSeriesSizeInfo extends FetchTopicSizeInfo {

    /**
     * @param latestEventBytes the value bytes of the latest event
     * @param events the number of events retained
     * @param bytes the value bytes of the events retained
     */
    public TimeSeriesSizeInfo(int latestEventBytes, int events, long bytes) {
        super(latestEventBytes, events, bytes);
    }
}
